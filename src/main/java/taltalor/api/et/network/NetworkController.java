/*
 * Declares the backend operations on a device's network: reading, writing and applying per-port
 * interface settings in link, IP and MAC groups, plus global DNS, the IP routing table and USB
 * routing. Every method except the two script timeout setters declares BackendException.
 */
package taltalor.api.et.network;

import java.util.List;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;

public interface NetworkController {

    /* Interfaces operations */
    InterfaceSettings getInterfaceSettings(Port port) throws BackendException;

    void setInterfaceSettings(Port port, InterfaceSettings settings) throws BackendException;

    void setInterfaceEnabled(Port port, boolean enabled) throws BackendException;

    void applyLinkSettings(Port port, InterfaceSettings settings) throws BackendException;

    void applyIpSettings(Port port, InterfaceSettings settings) throws BackendException;

    void applyMacSettings(Port port , InterfaceSettings settings)throws BackendException;

    /* Global DNS settings */
    DnsSettings getDnsSettings() throws BackendException;

    void setDnsSettings(DnsSettings settings) throws BackendException;

    /* Global ip routing operations */
    void setScriptConnectionTimeout(int timeout);

    void setScriptReadingTimeout(int timeout);

    List<IpRoute> getRoutingTable() throws BackendException;

    void setRoute(IpRoute route) throws BackendException;

    void removeRoute(IpRoute route) throws BackendException;

    void setUsbRoutingEnabled(boolean enabled) throws BackendException;

    UsbRoutingSettings getUsbRoutingSettings() throws BackendException;
}
