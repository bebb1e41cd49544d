/*
 * Read and write access to the platform's list of DNS name servers.
 */
package taltalor.api.et.network;

import java.net.InetAddress;
import java.util.List;

public interface DnsSettings
{
	List<InetAddress> getNameservers();

	void setNameservers(List<InetAddress> nameservers);
}
