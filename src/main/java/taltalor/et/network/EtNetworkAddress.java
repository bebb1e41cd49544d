package taltalor.et.network;

import java.net.InetAddress;

import taltalor.api.et.network.NetworkAddress;
import taltalor.et.klish.json.KlishJsonMap;

/**
 * An address given without a mask is a single host, with the mask 255.255.255.255.
 */
public class EtNetworkAddress implements NetworkAddress
{
	private InetAddress ipAddress;
	private InetAddress ipMask;

	public EtNetworkAddress(InetAddress ipAddress)
	{
		// The full mask comes from toIp, which gives an InetAddress built from four bytes of 255.
		this(ipAddress, KlishJsonMap.toIp("255.255.255.255"));
	}

	public EtNetworkAddress(InetAddress ipAddress, InetAddress ipMask)
	{
		this.ipAddress = ipAddress;
		this.ipMask = ipMask;
	}

	@Override
	public InetAddress getIpAddress()
	{
		return ipAddress;
	}

	@Override
	public void setIpAddress(InetAddress address)
	{
		ipAddress = address;
	}

	@Override
	public InetAddress getIpMask()
	{
		return ipMask;
	}

	@Override
	public String toString()
	{
		return String.format("%s/%s", ipAddress.getHostAddress(), ipMask.getHostAddress());
	}
}
