/*
 * Defines the settings of one network interface: enable and link state, DHCP, IP address, default
 * route, MAC address, link speed, autonegotiation and two VLAN settings. LinkSpeed maps each speed
 * to its display string and back again. AutonegotiationParams keeps one enabled flag per
 * LinkSpeed, indexed by ordinal, so its array grows with the enum whenever a speed constant is
 * added.
 */
package taltalor.api.et.network;

import java.net.InetAddress;

public interface InterfaceSettings {

    public enum LinkSpeed {
        SPEED_10MB("10Mb/s"),
        SPEED_100MB("100Mb/s"),
        SPEED_1000MB("1000Mb/s");

        private String mLinkSpeedStr;

        LinkSpeed(String speedStr) {
            this.mLinkSpeedStr = speedStr;
        }

        @Override
        public String toString() {
            return mLinkSpeedStr;
        }

        /**
         * Matches only the exact, case-sensitive display string, so any other text, such as
         * "100mb/s" or "2500Mb/s", yields null. A null argument throws NullPointerException from
         * the string switch.
         */
        public static LinkSpeed fromString(String linkSpeed) {
            LinkSpeed speed;
            switch(linkSpeed) {
                case "10Mb/s":
                    speed = LinkSpeed.SPEED_10MB;
                    break;
                case "100Mb/s":
                    speed = LinkSpeed.SPEED_100MB;
                    break;
                case "1000Mb/s":
                    speed = LinkSpeed.SPEED_1000MB;
                    break;
                default:
                    speed = null;
            }
            return speed;
        }
    }

    public static class AutonegotiationParams {
        /**
         * The array is sized from LinkSpeed.values(), so each constant has a slot at its ordinal,
         * and every speed starts disabled.
         */
        private boolean enabled[] = new boolean[LinkSpeed.values().length];

        public boolean getEnabled(LinkSpeed speed) {
            return enabled[speed.ordinal()];
        }
        public void setEnabled(LinkSpeed speed, boolean enabled) {
            this.enabled[speed.ordinal()] = enabled;
        }
        @Override
        public String toString() {
            String result = "";
            for( LinkSpeed ls : LinkSpeed.values()) {
                if (getEnabled(ls)) {
                    result += ls.toString() + ",";
                }
            }
            // Drops the trailing comma. For example, with 10Mb/s and 1000Mb/s enabled the result
            // is "10Mb/s,1000Mb/s"; with none enabled it is an empty string.
            return result.isEmpty() ? "" : result.substring(0, result.length()-1);
        }
    }

    boolean isEnabled();

    /* specific */
    boolean isLinkUp();

    boolean isDhcpEnabled();

    void setDhcpEnabled(boolean enabled);

    NetworkAddress getIpNetworkAddress();

    void setIpNetworkAddress(NetworkAddress netaddr);

    InetAddress getDefaultRoute();

    void setDefaultRoute(InetAddress gateway);

    byte [] getMacAddress();
    void setMacAddress(byte [] macaddr);

    LinkSpeed getLinkSpeed();
    void setLinkSpeed(LinkSpeed speed);

    boolean isAutonegotiationEnabled();

    void setAutonegotiationEnabled(boolean enabled);

    AutonegotiationParams getAutonegotiationParams();

    void setAutonegotiationParams(AutonegotiationParams params);

    VlanSettings getServiceVlanSettings();

    void setServiceVlanSettings(VlanSettings params);

    VlanSettings getCustomerVlanSettings();

    void setCustomerVlanSettings(VlanSettings params);
}
