/*
 * Powers the platform off by sending a one-line klish script through the shared connection. Both
 * klishttpd failure kinds become EtBackendException, so callers only ever see BackendException.
 */
package taltalor.et.power;

import taltalor.api.et.BackendException;
import taltalor.api.et.power.PowerController;
import taltalor.et.EtBackendException;
import taltalor.et.klish.KlishttpdScriptError;
import taltalor.et.klish.KlishttpdScriptExecutionException;
import taltalor.et.klish.KlishttpdURLConnection;

/**
 * Implements PowerController with the platform's klish power-off command.
 */
public class EtPowerController implements PowerController
{
	private KlishttpdURLConnection klishCon;

	public EtPowerController(KlishttpdURLConnection klishCon)
	{
		this.klishCon = klishCon;
	}

	@Override
	public void powerOff() throws BackendException
	{
		try
		{
			// The answer body is ignored; only a 200 status counts as success.
			klishCon.prepareScript("system poweroff").execute();
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
}
