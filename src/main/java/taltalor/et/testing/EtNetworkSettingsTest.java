/*
 * Command-line check that reads a port's interface settings from a backend URL, changes them,
 * writes them back and reads them again to print the outcome. With "dhcp" as the third argument it
 * only turns DHCP on. Otherwise it adds one to the last byte of the IP address and of the default
 * route, first filling in defaults when either is missing. Old and new settings are printed but
 * not compared.
 */
package taltalor.et.testing;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.network.EtNetworkAddress;
import taltalor.et.network.EtNetworkController;

public class EtNetworkSettingsTest
{
    public static void main(String[] args) throws MalformedURLException, BackendException, UnknownHostException
    {
	// The URL and port are required; without them the program prints usage and exits with status
	// 255.
	if (args.length < 2)
	{
	    System.out.println("Usage: NetSettingsTest <backend-URL> <port: a | b> [ dhcp ]");
	    System.exit(255);
	}
	URL url = new URL(args[0]);
	EtNetworkController con = new EtNetworkController(new KlishttpdURLConnection(url));
	System.out.printf("Using the backend at %s\n", url.toString());
	Port port = Port.fromString(args[1]);
	System.out.println("Get current settings...");
	InterfaceSettings settings = con.getInterfaceSettings(port);
	System.out.println("Current settings: " + settings);
	if (args.length > 2 && args[2].equals("dhcp"))
	{
	    settings.setDhcpEnabled(true);
	}
	else
	{
	    if (settings.getIpNetworkAddress() == null)
	    {
		settings.setIpNetworkAddress(new EtNetworkAddress(InetAddress.getByName("192.168.1.10"),
								  InetAddress.getByName("255.255.255.0")));
	    }
	    settings.getIpNetworkAddress().setIpAddress(incAddr(settings.getIpNetworkAddress().getIpAddress(), 1));
	    if (settings.getDefaultRoute() == null)
	    {
		settings.setDefaultRoute(InetAddress.getByName("192.168.1.100"));
	    }
	    settings.setDefaultRoute(incAddr(settings.getDefaultRoute(), 1));
	}
	System.out.println("Apply new settings: " + settings + "...");
	con.setInterfaceSettings(port, settings);
	System.out.println("Get current settings again...");
	InterfaceSettings newSettings = con.getInterfaceSettings(port);
	System.out.println("Current (new) settings: " + newSettings);
	// TODO: Check for differences between old and new settings
    }
	
	protected static InetAddress incAddr(InetAddress addr, int incr) throws UnknownHostException
	{
		byte[] bytes = addr.getAddress();
		bytes[3] += incr;
		return InetAddress.getByAddress(bytes);
	}
}
