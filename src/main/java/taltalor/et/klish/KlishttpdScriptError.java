package taltalor.et.klish;

/**
 * The platform answered that the script failed; the message is its answer.
 */
public class KlishttpdScriptError extends Exception
{
	public KlishttpdScriptError(String message)
	{
		super(message);
	}
}
