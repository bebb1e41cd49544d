package taltalor.api.et.power;

import taltalor.api.et.BackendException;

public interface PowerController
{
	/**
	 * Asks the platform to shut itself down.
	 */
	void powerOff() throws BackendException;
}
