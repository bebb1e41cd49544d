package taltalor.et.klish;

/**
 * Builds a script line by line. Each command given to enter() opens a mode, and the script
 * leaves every mode it opened with "exit" at its end.
 */
public class KlishttpdScriptBuilder
{
	private KlishttpdURLConnection connection;
	private StringBuilder commands = new StringBuilder();
	private int modes = 0;

	KlishttpdScriptBuilder(KlishttpdURLConnection connection)
	{
		this.connection = connection;
	}

	public KlishttpdScriptBuilder enter(String format, Object... args)
	{
		modes++;
		return append(format, args);
	}

	public KlishttpdScriptBuilder append(String format, Object... args)
	{
		commands.append(String.format(format, args)).append('\n');
		return this;
	}

	public KlishttpdScript execute() throws KlishttpdScriptExecutionException, KlishttpdScriptError
	{
		StringBuilder exits = new StringBuilder();
		for (int i = 0; i < modes; i++)
		{
			exits.append("exit\n");
		}
		return connection.prepareScript("%s%s", commands, exits).execute();
	}
}
