package taltalor.et.network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import taltalor.api.et.network.DnsSettings;
import taltalor.util.json.JsonMap;

/**
 * The nameserver list starts empty. The setter stores the given list itself, so the caller's later
 * changes to it show here.
 */
public class EtDnsSettings implements DnsSettings {

    private List<InetAddress> nameservers = new ArrayList<>();

    @Override
    public List<InetAddress> getNameservers() {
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

    public static EtDnsSettings fromMap(JsonMap map) {
        EtDnsSettings settings = new EtDnsSettings();
        return settings;
    }
}
