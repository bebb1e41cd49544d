/*
 * Holds a list of DNS nameserver addresses and builds it from a parsed JSON map.
 */
package taltalor.et.network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import taltalor.api.et.network.DnsSettings;
import taltalor.et.klish.json.KlishJsonMap;
import taltalor.util.json.JsonMap;
import taltalor.util.json.JsonValue;

public class EtDnsSettings implements DnsSettings {

    private List<InetAddress> nameservers = new ArrayList<>();

    @Override
    public List<InetAddress> getNameservers() {
        // Returns the live list, and setNameservers stores the caller's list itself, so changes
        // made through either reference are seen by this object.
        return nameservers;
    }

    @Override
    public void setNameservers(List<InetAddress> nameservers) {
        this.nameservers = nameservers;
    }

    @Override
    public String toString() {
        return String.format("D{%s}", getNameservers().toString());
    }

    /**
     * Reads NAMESERVER of "show ip name-server", a list of dotted addresses.
     */
    public static EtDnsSettings fromMap(JsonMap map) {
        EtDnsSettings settings = new EtDnsSettings();
        // Appends entries in list order and converts each string through KlishJsonMap.toIp.
        // Duplicate entries are kept.
        for (JsonValue nameserver : map.getAsList("NAMESERVER")) {
            settings.nameservers.add(KlishJsonMap.toIp(nameserver.asString()));
        }
        return settings;
    }
}
