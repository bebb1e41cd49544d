package taltalor.et.klish;

/**
 * The script could not be sent, or its answer could not be read: refused, timed out, broken off.
 */
public class KlishttpdScriptExecutionException extends Exception
{
	public KlishttpdScriptExecutionException(Throwable cause)
	{
		super(cause);
	}
}
