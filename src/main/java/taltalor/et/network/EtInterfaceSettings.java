/*
 * Implements InterfaceSettings as a plain mutable holder and fills it from JSON maps returned by
 * the device's command shell. fromMaps walks several maps in order and applies only the keys each
 * map contains, so a later map overrides an earlier one. fromMap reads a single map and reads
 * PORT, LINK and BOOT without checking for them. Both methods parse on/off words with onoff and
 * pass the MAC, address, mask and gateway fields to KlishJsonMap for conversion. Any field a map
 * does not set keeps its default: disabled, link down, static addressing, six zero MAC bytes,
 * 1000Mb/s, no advertised speeds, and null address, route and VLANs.
 */
package taltalor.et.network;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.NetworkAddress;
import taltalor.api.et.network.VlanSettings;
import taltalor.et.klish.json.KlishJsonMap;
import taltalor.util.json.JsonList;
import taltalor.util.json.JsonMap;
import taltalor.util.json.JsonValue;

public class EtInterfaceSettings implements InterfaceSettings {

    protected boolean enabled;
    protected boolean linkup;
    protected boolean dhcpEnabled;
    protected NetworkAddress ipNetworkAddress = null;
    /**
     * Both setMacAddress overloads write into this array rather than replacing it, so it always
     * stays six bytes long.
     */
    protected byte [] macAddress = new byte[6];
    protected LinkSpeed linkSpeed = LinkSpeed.SPEED_1000MB;
    protected boolean anegEnabled;
    /**
     * Handed out and replaced by reference, so changes made through getAutonegotiationParams alter
     * this object directly.
     */
    protected AutonegotiationParams anegParams = new AutonegotiationParams();
    protected VlanSettings serviceVlan = null;
    protected VlanSettings customerVlan = null;
    protected InetAddress defaultRoute = null;


    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void setLinkUp(boolean linkup) {
        this.linkup = linkup;
    }

    @Override
    public boolean isLinkUp() {
        return linkup;
    }

    @Override
    public boolean isDhcpEnabled() {
        return dhcpEnabled;
    }

    @Override
    public void setDhcpEnabled(boolean enabled) {
        this.dhcpEnabled = enabled;
    }

    @Override
    public NetworkAddress getIpNetworkAddress() {
        return ipNetworkAddress;
    }

    @Override
    public void setIpNetworkAddress(NetworkAddress netaddr) {
        ipNetworkAddress = netaddr;
    }

    @Override
    public byte[] getMacAddress() {
        // Returns a copy, so callers cannot change the stored address through the returned array.
        byte [] result = new byte[macAddress.length];
        System.arraycopy(macAddress, 0, result, 0, macAddress.length);
        return result;
    }

    @Override
    public void setMacAddress(byte[] macaddr) {
        // Copies at most six bytes. A shorter array overwrites only the leading bytes, so a 4-byte
        // input leaves bytes 4 and 5 as they were.
        System.arraycopy(macaddr, 0, macAddress, 0, macAddress.length < macaddr.length ? macAddress.length : macaddr.length);
    }
    /**
     * Parses colon-separated hex groups into successive bytes; for example, "FF" parses to 255,
     * which the cast turns into byte -1. Fewer than six groups leave the trailing bytes unchanged,
     * and a group that is not hex throws NumberFormatException.
     */
    public void setMacAddress(String mac) {
        int i = 0;
        for( String m : mac.split(":")) {
            macAddress[i++] = (byte)Integer.parseInt(m, 16);
        }
    }

    @Override
    public LinkSpeed getLinkSpeed() {
        return linkSpeed;
    }

    @Override
    public void setLinkSpeed(LinkSpeed speed) {
        linkSpeed = speed;
    }

    @Override
    public boolean isAutonegotiationEnabled() {
        return anegEnabled;
    }

    @Override
    public void setAutonegotiationEnabled(boolean enabled) {
        anegEnabled = enabled;
    }

    @Override
    public AutonegotiationParams getAutonegotiationParams() {
        return anegParams;
    }

    @Override
    public void setAutonegotiationParams(AutonegotiationParams params) {
        anegParams = params;
    }

    @Override
    public VlanSettings getServiceVlanSettings() {
        return serviceVlan;
    }

    @Override
    public void setServiceVlanSettings(VlanSettings params) {
        serviceVlan = params;
    }

    @Override
    public VlanSettings getCustomerVlanSettings() {
        return customerVlan;
    }

    @Override
    public void setCustomerVlanSettings(VlanSettings params) {
        customerVlan = params;
    }

    @Override
    public InetAddress getDefaultRoute()
    {
        return defaultRoute;
    }

    @Override
    public void setDefaultRoute(InetAddress gateway)
    {
        defaultRoute = gateway;
    }

    @Override
    public String toString() {
        byte addr[] = getMacAddress();
        NetworkAddress naddr = getIpNetworkAddress();
        InetAddress gw = getDefaultRoute();
        // The MAC part reads exactly six bytes, which the fixed-length copy guarantees. A missing
        // address or gateway prints "--".
        return String.format("I{%s,%s,%s,%s,%s,%s}",
                isEnabled()?"ON":"OFF",
                isLinkUp()?"UP":"DOWN",
                isDhcpEnabled()?"DHCP":"static",
                String.format("%02X:%02X:%02X:%02X:%02X:%02X", addr[0], addr[1], addr[2], addr[3], addr[4], addr[5]),
                naddr!=null?naddr.toString():"--",
                gw   !=null?gw.toString():"--");
    }

    /**
     * Only the six listed spellings give true. Others, such as "On", "down" or an empty string,
     * give false, and null throws NullPointerException from the string switch.
     */
    protected static boolean onoff (String onoff)
    {
        boolean res = true;
        switch (onoff) {
            case "on":
            case "ON":
            case "yes":
            case "YES":
            case "up":
            case "UP":
                break;

            default:
                res = false;
                break;
        }
        return res;
    }

    public static EtInterfaceSettings fromMaps (JsonMap... maps)
    {
        EtInterfaceSettings settings = new EtInterfaceSettings();
        // Each map sets only the keys it contains, so when two maps share a key, the later map's
        // value wins.
        for (JsonMap map : maps) {
            /* link-layer parameters */
            if (map.containsKey("PORT"))
                settings.setEnabled (onoff(map.getAsString("PORT")));
            if (map.containsKey("LINK"))
                settings.setLinkUp (onoff(map.getAsString("LINK")));

            /* speed related */
            // An unrecognised speed string keeps the current speed, as in fromMap.
            if (map.containsKey("LINKSPEED")) {
                LinkSpeed ls = LinkSpeed.fromString(map.getAsString("LINKSPEED"));
                if (ls != null)
                    settings.setLinkSpeed (ls);
            }
            if (map.containsKey("AUTONEGOTIATION"))
                settings.setAutonegotiationEnabled (onoff(map.getAsString("AUTONEGOTIATION")));
            /* ADVERTISED speed*/
            if (map.containsKey("ADVERTISED_SPEED"))
            {
                // Entries only ever enable speeds, so speeds advertised across all the maps
                // accumulate and none is cleared.
                JsonList jl = map.getAsList("ADVERTISED_SPEED");
                for (JsonValue v : jl)
                {
                    // Keeps the leading digits of each entry and appends "Mb/s", e.g. an entry
                    // starting "100" enables 100Mb/s. Entries without leading digits, or with a
                    // speed that LinkSpeed does not have, such as 2500, are skipped.
                    Pattern p = Pattern.compile("^[0-9]+");
                    Matcher m = p.matcher(v.asString());
                    if (m.find()) {
                        String val = m.group();
                        InterfaceSettings.LinkSpeed linkspeed = InterfaceSettings.LinkSpeed.fromString(val+"Mb/s");
                        if (linkspeed != null)
                            settings.anegParams.setEnabled(linkspeed, true);
                    }
                }
            }
            for ( InterfaceSettings.LinkSpeed ls : InterfaceSettings.LinkSpeed.values())
                System.out.println("EtInterfaceSettings: speed "+ls.toString()+" enabled:  "+settings.anegParams.getEnabled(ls));

            /* DHCP */
            if (map.containsKey("BOOT"))
            switch(map.getAsString("BOOT").toUpperCase()) {
                // The BOOT value is upper-cased first, so "dhcp", "Dhcp" and "DHCP" all enable
                // DHCP. Any other value selects static addressing.
                case "DHCP":
                    settings.setDhcpEnabled(true);
                    break;
                default:
                    settings.setDhcpEnabled(false);
            }
            /* klish fields
            Klish is translating separate vtysh commands into one view with mixed meaning of keys,
            so here is some kind of emulating this translation */
            KlishJsonMap kjson = new KlishJsonMap (map);
            if (kjson.containsKey("MACA"))
                settings.setMacAddress(kjson.getAsMac("MACA"));
            // Without a MASK key, the single-address EtNetworkAddress constructor is used.
            if (kjson.containsKey("ADDR"))
                settings.setIpNetworkAddress(kjson.containsKey("MASK")?
                        new EtNetworkAddress(kjson.getAsIp("ADDR"), kjson.getAsIp("MASK")):
                        new EtNetworkAddress(kjson.getAsIp("ADDR")));
            if (kjson.containsKey("DFGW"))
                settings.setDefaultRoute(kjson.getAsIp("DFGW"));
        }
        return settings;
    }

    public static EtInterfaceSettings fromMap (JsonMap json)
    {
        // Unlike fromMaps, PORT, LINK and BOOT are read without containsKey checks, and the
        // autonegotiation keys are not read at all.
        EtInterfaceSettings settings = new EtInterfaceSettings();
        /* link-layer parameters */
        settings.setEnabled (onoff(json.getAsString("PORT")));
        settings.setLinkUp (onoff(json.getAsString("LINK")));
        // BOOT is matched without upper-casing here, so only "dhcp" and "DHCP" enable DHCP, while
        // "Dhcp" gives static addressing.
        switch(json.getAsString("BOOT")) {
            case "dhcp":
            case "DHCP":
                settings.setDhcpEnabled(true);
                break;
            default:
                settings.setDhcpEnabled(false);
        }
        /* klish fields
        Klish is translating separate vtysh commands into one view with mixed meaning of keys,
        so here is some kind of emulating this translation */
        KlishJsonMap kjson = new KlishJsonMap (json);
        if (kjson.containsKey("MACA"))
            settings.setMacAddress(kjson.getAsMac("MACA"));
        if (kjson.containsKey("ADDR"))
            settings.setIpNetworkAddress(kjson.containsKey("MASK")?
                new EtNetworkAddress(kjson.getAsIp("ADDR"), kjson.getAsIp("MASK")):
                new EtNetworkAddress(kjson.getAsIp("ADDR")));
        if (kjson.containsKey("DFGW"))
            settings.setDefaultRoute(kjson.getAsIp("DFGW"));
        // An unrecognised or differently cased value, such as "1000mb/s", leaves the 1000Mb/s
        // default in place.
        if (kjson.containsKey("LINKSPEED")) {
            InterfaceSettings.LinkSpeed ls = InterfaceSettings.LinkSpeed.fromString(kjson.getAsString("LINKSPEED"));
            if (ls != null)
                settings.setLinkSpeed(ls);
        }
        return settings;
    }
}
