/*
 * Sends one klish script to klishttpd over HTTP and keeps the answer text so it can be parsed
 * later. A script is made with the service URL and the full command text, and its two timeouts may
 * be changed before it runs. execute() must come before getResultMap(), which parses the stored
 * answer. execute() returns the script itself so the two calls chain. A transport failure and a
 * non-200 answer come out as two different checked exceptions.
 */
package taltalor.et.klish;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import taltalor.util.json.JsonMap;

/**
 * Klish commands, one a line, that are POSTed together to klishttpd. The service answers 200 with
 * a JSON object, which merges what the show commands report, or another status with the reason
 * the script failed.
 */
public class KlishttpdScript
{
	private URL url;
	private String commands;
	// in msec
	private int connectionTimeout = 5000;
	private int readingTimeout = 30000;
	/**
	 * Null until execute() has read a body. After a non-200 answer it still holds the service's
	 * error text.
	 */
	private String answer;

	KlishttpdScript(URL url, String commands)
	{
		this.url = url;
		this.commands = commands;
	}

	public void setConnectionTimeout(int timeout)
	{
		connectionTimeout = timeout;
	}

	public void setReadingTimeout(int timeout)
	{
		readingTimeout = timeout;
	}

	public KlishttpdScript execute() throws KlishttpdScriptExecutionException, KlishttpdScriptError
	{
		int status;
		try
		{
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(connectionTimeout);
			con.setReadTimeout(readingTimeout);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(commands.getBytes("UTF-8"));
			}
			status = con.getResponseCode();
			// On a non-200 status the body is in the error stream. That stream may be null when
			// the server sent no body, and the answer is then the empty string.
			InputStream in = (status == HttpURLConnection.HTTP_OK) ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
				{
					body.write(buffer, 0, n);
				}
				in.close();
			}
			answer = body.toString("UTF-8");
		}
		catch (IOException e)
		{
			throw new KlishttpdScriptExecutionException(e);
		}
		// This check comes after the catch, so a refused script is reported as
		// KlishttpdScriptError carrying the service's text, never as an I/O failure.
		if (status != HttpURLConnection.HTTP_OK)
		{
			throw new KlishttpdScriptError(answer);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public JsonMap getResultMap() throws KlishttpdUnmarshallException
	{
		Object result;
		try
		{
			// Parsing to Object lets Gson choose the shape: a JSON object comes back as a Map. An
			// array, a number, malformed text, an empty answer or an answer never fetched all fail
			// the Map test below and raise KlishttpdUnmarshallException.
			result = new Gson().fromJson(answer, Object.class);
		}
		catch (JsonParseException e)
		{
			result = null;
		}
		if (!(result instanceof Map))
		{
			throw new KlishttpdUnmarshallException("No JSON object: " + answer);
		}
		return new JsonMap((Map<String, Object>) result);
	}
}
