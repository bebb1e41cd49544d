package taltalor.api.et.network;

import java.net.InetAddress;

/**
 * One entry of the platform's routing table: the network it leads to and the gateway it goes
 * through.
 */
public interface IpRoute
{
	NetworkAddress getDestination();

	InetAddress getGateway();
}
