package taltalor.et.klish;

/**
 * The answer of a script is no JSON object.
 */
public class KlishttpdUnmarshallException extends Exception
{
	public KlishttpdUnmarshallException(String message)
	{
		super(message);
	}
}
