/*
 * Holds one route as a destination network plus a gateway address. fromMap builds it from a
 * klishttpd routing-table entry, and toString gives R{address/mask,gateway}, the form that tests
 * compare.
 */
package taltalor.et.network;

import java.net.InetAddress;

import taltalor.api.et.network.IpRoute;
import taltalor.api.et.network.NetworkAddress;
import taltalor.et.klish.json.KlishJsonMap;
import taltalor.util.json.JsonMap;

public class EtIpRoute implements IpRoute
{
	private NetworkAddress destination;
	private InetAddress gateway;

	public EtIpRoute(NetworkAddress destination, InetAddress gateway)
	{
		this.destination = destination;
		this.gateway = gateway;
	}

	@Override
	public NetworkAddress getDestination()
	{
		return destination;
	}

	@Override
	public InetAddress getGateway()
	{
		return gateway;
	}

	@Override
	public String toString()
	{
		return String.format("R{%s,%s}", destination, gateway.getHostAddress());
	}

	/**
	 * Reads one entry of ROUTES in "show ip route": DEST, MASK and GATEWAY.
	 */
	public static EtIpRoute fromMap(JsonMap map)
	{
		KlishJsonMap kjson = new KlishJsonMap(map);
		// Text in DEST, MASK or GATEWAY that is not a dotted IPv4 address, such as "off", gives a
		// null address.
		return new EtIpRoute(new EtNetworkAddress(kjson.getAsIp("DEST"), kjson.getAsIp("MASK")), kjson.getAsIp("GATEWAY"));
	}
}
