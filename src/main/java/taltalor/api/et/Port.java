package taltalor.api.et;

/**
 * The platform's network ports.
 */
public enum Port
{
	A, B;

	/**
	 * Takes "a" or "b" in either case; any other text throws IllegalArgumentException.
	 */
	public static Port fromString(String port)
	{
		return valueOf(port.toUpperCase());
	}
}
