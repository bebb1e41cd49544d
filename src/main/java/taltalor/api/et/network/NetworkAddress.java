package taltalor.api.et.network;

import java.net.InetAddress;

/**
 * An IP address with its network mask.
 */
public interface NetworkAddress
{
	InetAddress getIpAddress();

	void setIpAddress(InetAddress address);

	InetAddress getIpMask();
}
