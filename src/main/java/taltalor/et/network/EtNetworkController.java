/*
 * Implements the network controller by turning each request into klish command scripts sent over
 * one KlishttpdURLConnection, and turning their JSON results into settings objects. Read methods
 * run a prepared "show" command and pass the result map to a from-map factory of the matching
 * settings class. Write methods build a script that enters "configure terminal" and, for port
 * settings, "port <name>", then append commands, ending with "apply" where the code adds it. The
 * klish exceptions each method catches are rethrown as EtBackendException, so callers see
 * BackendException. The two timeout fields are set by their setters and read only by
 * getInterfaceSettings.
 */
package taltalor.et.network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;
import taltalor.api.et.network.DnsSettings;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.IpRoute;
import taltalor.api.et.network.NetworkController;
import taltalor.api.et.network.UsbRoutingSettings;
import taltalor.et.EtBackendException;
import taltalor.et.klish.KlishttpdScript;
import taltalor.et.klish.KlishttpdScriptBuilder;
import taltalor.et.klish.KlishttpdScriptError;
import taltalor.et.klish.KlishttpdScriptExecutionException;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.klish.KlishttpdUnmarshallException;
import taltalor.util.json.JsonMap;
import taltalor.util.json.JsonValue;

public class EtNetworkController implements NetworkController
{
	/**
	 * Every method sends through this connection, using either a prepared single-command script or
	 * a script builder.
	 */
	private KlishttpdURLConnection klishCon;
	private int connectionTimeout;
	private int readingTimeout;
	
	public EtNetworkController(KlishttpdURLConnection klishCon)
	{
		this.klishCon = klishCon;
		// A value of -1 means unset: getInterfaceSettings passes a timeout on only when it is zero
		// or more, and other methods leave script timeouts untouched.
		connectionTimeout = -1;
		readingTimeout = -1;
	}
	@Override
	public InterfaceSettings getInterfaceSettings(Port port) throws BackendException
	{
		try
		{
			// The port's constant name is lower-cased to form the klish port token; for example, a
			// constant named A is sent as "show port a config".
			KlishttpdScript ipSettingsScript = klishCon.prepareScript("show port %s config", port.name().toLowerCase());
			KlishttpdScript linkSettingsScript = klishCon.prepareScript("show port %s speed", port.name().toLowerCase());
			// The same timeouts go to both scripts, so both requests share one limit.
			if (connectionTimeout >= 0)
			{
				ipSettingsScript.setConnectionTimeout(connectionTimeout);
				linkSettingsScript.setConnectionTimeout(connectionTimeout);
			}
			if (readingTimeout >= 0)
			{
				ipSettingsScript.setReadingTimeout(readingTimeout);
				linkSettingsScript.setReadingTimeout(readingTimeout);
			}
			// The two scripts run as separate requests, in order, and an exception from the first
			// means the second never runs. EtInterfaceSettings.fromMaps then merges the IP map and
			// the link map.
			JsonMap ipSettings = ipSettingsScript.execute().getResultMap();
			JsonMap linkSettings = linkSettingsScript.execute().getResultMap();
			return EtInterfaceSettings.fromMaps(ipSettings, linkSettings);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdUnmarshallException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
	
	@Override
	public void setInterfaceSettings(Port port, InterfaceSettings settings) throws BackendException
	{
		// TODO: Decide: Should we use separate scripts?
		try
		{
			// Two scripts are sent. This first one carries the MAC and IP/DHCP commands and ends
			// with "apply". A second script, from a new builder that enters configuration and port
			// mode again, carries the link commands with no "apply".
			KlishttpdScriptBuilder builder = klishCon.getScriptBuilder().enter("configure terminal");
			builder = builder.enter("port %s", port.name().toLowerCase());
			// TODO: Use prepared script for all of the following executions.
			byte[] mac = settings.getMacAddress();
			// With %02X each byte prints as two uppercase hex digits, and a negative byte such as
			// (byte)0xAB still prints as AB. The array needs at least six entries, or indexing
			// throws.
			builder.append("mac %02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
			// Address, mask and gateway are sent only when DHCP is off, after "dhcp disable". A null
			// default route sends "ip gateway off".
			if (! settings.isDhcpEnabled())
			{
				builder.append("dhcp disable");
				builder.append("ip addr %s", settings.getIpNetworkAddress().getIpAddress().getHostAddress());
				builder.append("ip mask %s", settings.getIpNetworkAddress().getIpMask().getHostAddress());
				builder.append("ip gateway %s", (settings.getDefaultRoute() != null) ? settings.getDefaultRoute().getHostAddress() : "off");
			}
			else
			{
				builder.append("dhcp enable");
			}
			builder.append("apply");
			// This script runs before the link script is built, so if the link script later fails,
			// the MAC and IP changes are already applied.
			builder.execute();
			builder = klishCon.getScriptBuilder().enter("configure terminal");
			builder = builder.enter("port %s", port.name().toLowerCase());
			// The autoneg command is always sent; a fixed speed follows only when autonegotiation
			// is off.
			builder.append("autoneg %s", (settings.isAutonegotiationEnabled()) ? "enable" : "disable");
			if (! settings.isAutonegotiationEnabled())
			{
				// XXX: Strip "MB" from end of the string
				String linkSpeed = settings.getLinkSpeed().toString();
				// Keeps only the leading digits of the speed's string form. For "100MB" the loop
				// stops at 'M' (index 3), so the substring is "100". A string that starts with a
				// non-digit yields an empty speed.
				int nonDigitIndex;
				for (nonDigitIndex = 0; nonDigitIndex < linkSpeed.length(); ++nonDigitIndex)
				{
					if (! Character.isDigit(linkSpeed.charAt(nonDigitIndex)))
					{
						break;
					}
				}
				linkSpeed = linkSpeed.substring(0, nonDigitIndex);
				builder.append("speed %s", linkSpeed);
			}
			// "advertise" takes a hexadecimal mask: 0x2, 0x8 and 0x20 for 10, 100 and 1000 respectively.
			InterfaceSettings.AutonegotiationParams anegParams = settings.getAutonegotiationParams();
			// Bits are ORed per enabled speed. With 10 and 100 enabled, 0x2|0x8 = 0xA is sent as
			// "advertise 0xA"; with none enabled, "advertise 0x0" is sent. The mask is sent even
			// when autonegotiation is off.
			int advertise = 0;
			for (InterfaceSettings.LinkSpeed linkSpeed : InterfaceSettings.LinkSpeed.values())
			{
				if (anegParams.getEnabled(linkSpeed))
				{
					// A speed outside these three cases adds no bit.
					switch (linkSpeed)
					{
					case SPEED_10MB:
						advertise |= 0x2;
						break;
					case SPEED_100MB:
						advertise |= 0x8;
						break;
					case SPEED_1000MB:
						advertise |= 0x20;
						break;
					}
				}
			}
			builder.append("advertise 0x%X", advertise);
			builder.execute();
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
	
	
	/**
	 * Sends only the IP part of setInterfaceSettings' first script, in the same order, as one
	 * script ending with "apply".
	 */
	@Override
	public void applyIpSettings(Port port, InterfaceSettings settings) throws BackendException
	{
		// As setInterfaceSettings does, this sends "dhcp disable" before the static address.
		KlishttpdScriptBuilder builder = klishCon.getScriptBuilder().enter("configure terminal");
		builder = builder.enter("port %s", port.name().toLowerCase());
		if (settings.isDhcpEnabled())
		{
			builder.append("dhcp enable");		
		} 
		else
		{
			builder.append("dhcp disable");
			builder.append("ip addr %s", settings.getIpNetworkAddress().getIpAddress().getHostAddress());
			builder.append("ip mask %s", settings.getIpNetworkAddress().getIpMask().getHostAddress());
			builder.append("ip gateway %s", (settings.getDefaultRoute() != null) ? settings.getDefaultRoute().getHostAddress() : "off");	
		}
		builder.append("apply");
		try
		{
			builder.execute();
		}
		catch (KlishttpdScriptError e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	/**
	 * Sends only the MAC command followed by "apply", formatted as in setInterfaceSettings.
	 */
	@Override
	public void applyMacSettings(Port port, InterfaceSettings settings) throws BackendException
	{
		KlishttpdScriptBuilder builder = klishCon.getScriptBuilder().enter("configure terminal");
		builder = builder.enter("port %s", port.name().toLowerCase());
		byte[] mac = settings.getMacAddress();
		builder.append("mac %02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
		builder.append("apply");
		try
		{
			builder.execute();
		}
		catch (KlishttpdScriptError e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	/**
	 * Sends the same commands as the second script of setInterfaceSettings, built the same way,
	 * with no "apply".
	 */
	@Override
	public void applyLinkSettings(Port port, InterfaceSettings settings) throws BackendException
	{
		KlishttpdScriptBuilder builder = klishCon.getScriptBuilder().enter("configure terminal");
		builder = builder.enter("port %s", port.name().toLowerCase());
		builder.append("autoneg %s", (settings.isAutonegotiationEnabled()) ? "enable" : "disable");
		if (! settings.isAutonegotiationEnabled())
		{
			// XXX: Strip "MB" from end of the string
			String linkSpeed = settings.getLinkSpeed().toString();
			int nonDigitIndex;
			for (nonDigitIndex = 0; nonDigitIndex < linkSpeed.length(); ++nonDigitIndex)
			{
				if (! Character.isDigit(linkSpeed.charAt(nonDigitIndex)))
				{
					break;
				}
			}
			linkSpeed = linkSpeed.substring(0, nonDigitIndex);
			builder.append("speed %s", linkSpeed);
		}
		// "advertise" takes a hexadecimal mask: 0x2, 0x8 and 0x20 for 10, 100 and 1000 respectively.
		InterfaceSettings.AutonegotiationParams anegParams = settings.getAutonegotiationParams();
		int advertise = 0;
		for (InterfaceSettings.LinkSpeed linkSpeed : InterfaceSettings.LinkSpeed.values())
		{
			if (anegParams.getEnabled(linkSpeed))
			{
				switch (linkSpeed)
				{
				case SPEED_10MB:
					advertise |= 0x2;
					break;
				case SPEED_100MB:
					advertise |= 0x8;
					break;
				case SPEED_1000MB:
					advertise |= 0x20;
					break;
				}
			}
		}
		builder.append("advertise 0x%X", advertise);
		try
		{
			builder.execute();
		}
		catch (KlishttpdScriptError e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	@Override
	public void setInterfaceEnabled(Port port, boolean enabled) throws BackendException
	{
		try
		{
			// Runs outside configuration mode as a single command, for example "port a state
			// down".
			klishCon.prepareScript("port %s state %s", port.name().toLowerCase(), (enabled) ? "up" : "down").execute();
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
	@Override
	public UsbRoutingSettings getUsbRoutingSettings() throws BackendException
	{
		try
		{
			// The "status" argument is formatted into the command, giving "show android routing
			// status".
			JsonMap json = klishCon.prepareScript("show android routing %s", "status").execute().getResultMap();
			return EtUsbRoutingSettings.fromMap(json);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
		catch (KlishttpdUnmarshallException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	@Override
	public void setUsbRoutingEnabled(boolean state) throws BackendException 
	{
		try
		{
		// Sends "android routing start" or "android routing stop" inside configuration mode.
		klishCon.getScriptBuilder().enter("configure terminal").append("android routing %s", (state) ? "start" : "stop").execute();
		} 
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
	
	@Override
	public List<IpRoute> getRoutingTable() throws BackendException
	{
		try
		{
			JsonMap json = klishCon.prepareScript("show ip route").execute().getResultMap();
			List<IpRoute> routes = new ArrayList<IpRoute>();
			// The result must hold a "ROUTES" list whose elements are maps. Each is converted by
			// EtIpRoute.fromMap, and the list keeps the order of the result.
			for (JsonValue route : json.getAsList("ROUTES"))
			{
				routes.add(EtIpRoute.fromMap(route.asMap()));
			}
			return routes;
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
		catch (KlishttpdUnmarshallException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	@Override
	public void setRoute(IpRoute ipRoute) throws BackendException
	{
		changeRoute("ip route", ipRoute);
	}
	
	@Override
	public void removeRoute(IpRoute ipRoute) throws BackendException
	{
		changeRoute("no ip route", ipRoute);
	}

	private void changeRoute(String command, IpRoute ipRoute) throws BackendException
	{
		try
		{
			// A route is its destination network, its mask and its gateway.
			klishCon.getScriptBuilder().enter("configure terminal").append("%s %s %s %s", command,
					ipRoute.getDestination().getIpAddress().getHostAddress(),
					ipRoute.getDestination().getIpMask().getHostAddress(),
					ipRoute.getGateway().getHostAddress()).execute();
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
	}
	
	@Override
	public DnsSettings getDnsSettings() throws BackendException
	{
		try
		{
			JsonMap json = klishCon.prepareScript("show ip name-server").execute().getResultMap();
			return EtDnsSettings.fromMap(json);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptError err)
		{
			throw new EtBackendException(err);
		}
		catch (KlishttpdUnmarshallException e)
		{
			throw new EtBackendException(e);
		}
	}
	
	@Override
	public void setDnsSettings(DnsSettings dnsSettings) throws BackendException 
	{
		// The given name servers replace all the platform had.
		KlishttpdScriptBuilder builder = klishCon.getScriptBuilder().enter("configure terminal");
		// Because this clear comes first, an empty name-server list leaves no servers configured.
		builder.append("no ip name-server");
		for (InetAddress nameserver : dnsSettings.getNameservers())
		{
			builder.append("ip name-server %s", nameserver.getHostAddress());
		}
		try
		{
			builder.execute();
		}
		catch (KlishttpdScriptError e)
		{
			throw new EtBackendException(e);
		}
		catch (KlishttpdScriptExecutionException e)
		{
			throw new EtBackendException(e);
		}
	}

	@Override
	public void setScriptConnectionTimeout(int timeout)
	{
		// Applies only to later getInterfaceSettings calls; a negative value returns to unset.
		this.connectionTimeout = timeout;
	}


	@Override
	public void setScriptReadingTimeout(int timeout)
	{
		this.readingTimeout = timeout;
		
	}
}
