/*
 * Checks how EtInterfaceSettings reads klishttpd answer maps, how LinkSpeed and
 * AutonegotiationParams convert to and from text, and the VLAN ID range of EtVlanSettings. The
 * answers are plain JsonMap objects built by hand, so no server is needed.
 */
package taltalor.et.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import taltalor.api.et.network.InterfaceSettings.AutonegotiationParams;
import taltalor.api.et.network.InterfaceSettings.LinkSpeed;
import taltalor.util.json.JsonMap;

public class EtInterfaceSettingsTest
{
	/**
	 * Arguments come in key-then-value pairs. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a non-String key throws ClassCastException.
	 */
	private static JsonMap map(Object... keysAndValues)
	{
		Map<String, Object> raw = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			raw.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JsonMap(raw);
	}

	@Test
	public void linkSpeedsAndAdvertisedSpeedsHaveTheirText()
	{
		for (LinkSpeed speed : LinkSpeed.values())
		{
			assertEquals(speed, LinkSpeed.fromString(speed.toString()));
		}
		// Text that matches no speed's own form gives null rather than an exception.
		assertNull(LinkSpeed.fromString("100M"));

		AutonegotiationParams params = new AutonegotiationParams();
		assertEquals("", params.toString());
		params.setEnabled(LinkSpeed.SPEED_1000MB, true);
		// The speeds are enabled out of order, yet toString lists them slowest first, separated by
		// commas.
		params.setEnabled(LinkSpeed.SPEED_10MB, true);
		assertEquals("10Mb/s,1000Mb/s", params.toString());
	}

	@Test
	public void fromMapsMergesTheAnswersInOrder()
	{
		// The second map is read over the first: its LINK and BOOT win, and advertised speeds from
		// both lists add up. Unknown names such as 2500baseT/Full and Unknown are dropped, a DFGW
		// of "off" prints as --, and the MAC is upper-cased.
		EtInterfaceSettings settings = EtInterfaceSettings.fromMaps(
				map("PORT", "up", "LINK", "down", "BOOT", "static", "MACA", "00:1a:FF:01:02:03",
						"ADDR", "10.0.0.5", "MASK", "255.255.0.0", "DFGW", "off",
						"ADVERTISED_SPEED", Arrays.asList("10baseT/Full", "2500baseT/Full", "Unknown")),
				map("LINK", "UP", "BOOT", "Dhcp", "LINKSPEED", "100Mb/s", "AUTONEGOTIATION", "on",
						"ADVERTISED_SPEED", Arrays.asList("1000baseT/Full")));

		assertEquals("I{ON,UP,DHCP,00:1A:FF:01:02:03,10.0.0.5/255.255.0.0,--}", settings.toString());
		assertArrayEquals(new byte[] { 0, 0x1A, -1, 1, 2, 3 }, settings.getMacAddress());
		assertEquals(LinkSpeed.SPEED_100MB, settings.getLinkSpeed());
		assertTrue(settings.isAutonegotiationEnabled());
		assertEquals("10Mb/s,1000Mb/s", settings.getAutonegotiationParams().toString());

		// One answer with no MASK gives the host mask 255.255.255.255. PORT "On" is expected to
		// read as disabled, and with no LINKSPEED the speed stays SPEED_1000MB.
		EtInterfaceSettings hostOnly = EtInterfaceSettings.fromMaps(map("ADDR", "10.0.0.5", "PORT", "On"));
		assertEquals("10.0.0.5/255.255.255.255", hostOnly.getIpNetworkAddress().toString());
		assertFalse(hostOnly.isEnabled());
		assertEquals(LinkSpeed.SPEED_1000MB, hostOnly.getLinkSpeed());
	}

	@Test
	public void fromMapReadsOneAnswerAndKeepsTheSpeedItCannotRead()
	{
		// In fromMap, "yes" is expected to enable the port and "Dhcp" not to enable DHCP, while
		// "dhcp" does. The unreadable 25Gb/s leaves SPEED_1000MB.
		EtInterfaceSettings settings = EtInterfaceSettings.fromMap(
				map("PORT", "yes", "LINK", "up", "BOOT", "Dhcp", "LINKSPEED", "25Gb/s", "DFGW", "10.0.0.1"));
		assertTrue(settings.isEnabled());
		assertFalse(settings.isDhcpEnabled());
		assertEquals(LinkSpeed.SPEED_1000MB, settings.getLinkSpeed());
		assertEquals("10.0.0.1", settings.getDefaultRoute().getHostAddress());
		assertTrue(EtInterfaceSettings.fromMap(map("BOOT", "dhcp", "LINKSPEED", "10Mb/s")).isDhcpEnabled());
		assertEquals(LinkSpeed.SPEED_10MB, EtInterfaceSettings.fromMap(map("LINKSPEED", "10Mb/s")).getLinkSpeed());
	}

	@Test
	public void vlanIdsStayInTwelveBits()
	{
		EtVlanSettings vlan = new EtVlanSettings();
		// 4095 is the largest 12-bit ID. 4096 and -1 must throw and leave the stored 4095
		// unchanged.
		vlan.setVlanId((short) 4095);
		assertThrows(RuntimeException.class, () -> vlan.setVlanId((short) 4096));
		assertThrows(RuntimeException.class, () -> vlan.setVlanId((short) -1));
		assertEquals(4095, vlan.getVlanId());
	}
}
