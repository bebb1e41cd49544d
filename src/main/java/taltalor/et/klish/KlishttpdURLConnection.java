package taltalor.et.klish;

import java.net.URL;

/**
 * The platform's klishttpd service at a URL, which runs klish command scripts sent to it.
 */
public class KlishttpdURLConnection
{
	private URL url;

	public KlishttpdURLConnection(URL url)
	{
		this.url = url;
	}

	/**
	 * A script of one command, formatted as String.format does.
	 */
	public KlishttpdScript prepareScript(String format, Object... args)
	{
		return new KlishttpdScript(url, String.format(format, args));
	}

	public KlishttpdScriptBuilder getScriptBuilder()
	{
		return new KlishttpdScriptBuilder(this);
	}
}
