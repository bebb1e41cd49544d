package taltalor.et;

import taltalor.api.et.BackendException;

/**
 * A klishttpd failure, carried as the cause, seen through the backend API.
 */
public class EtBackendException extends BackendException
{
	public EtBackendException(Exception cause)
	{
		super(cause);
	}
}
