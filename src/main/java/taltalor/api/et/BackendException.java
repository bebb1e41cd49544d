package taltalor.api.et;

/**
 * A platform call that failed; implementations carry the backend's own failure as the cause.
 */
public class BackendException extends Exception
{
	public BackendException(Throwable cause)
	{
		super(cause);
	}
}
