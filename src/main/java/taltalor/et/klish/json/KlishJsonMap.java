package taltalor.et.klish.json;

import java.net.InetAddress;
import java.net.UnknownHostException;

import taltalor.util.json.JsonMap;

/**
 * A klishttpd answer, with the platform's text forms of MAC and IPv4 addresses read as such.
 */
public class KlishJsonMap extends JsonMap
{
	public KlishJsonMap(JsonMap map)
	{
		super(map);
	}

	/**
	 * "00:1A:FF:01:02:03" gives its six bytes; a non-hex part throws NumberFormatException.
	 */
	public byte[] getAsMac(Object key)
	{
		String[] octets = getAsString(key).split(":");
		byte[] mac = new byte[octets.length];
		for (int i = 0; i < octets.length; i++)
		{
			mac[i] = (byte) Integer.parseInt(octets[i], 16);
		}
		return mac;
	}

	/**
	 * A dotted IPv4 address, or null where the value is none, such as "off" or "".
	 */
	public InetAddress getAsIp(Object key)
	{
		return toIp(getAsString(key));
	}

	public static InetAddress toIp(String text)
	{
		String[] parts = text.split("\\.");
		byte[] addr = new byte[4];
		if (parts.length != addr.length)
		{
			return null;
		}
		try
		{
			for (int i = 0; i < addr.length; i++)
			{
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255)
				{
					return null;
				}
				addr[i] = (byte) part;
			}
			return InetAddress.getByAddress(addr);
		}
		catch (NumberFormatException | UnknownHostException e)
		{
			return null;
		}
	}
}
