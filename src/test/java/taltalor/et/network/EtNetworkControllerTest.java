/*
 * Runs EtNetworkController and EtPowerController against a KlishttpdStandIn server on a free
 * loopback port. The server is started fresh before each test and stopped after it. Each test
 * reads settings back through the same controller after writing them, so both the script each
 * setter sends and the parsing in each getter are covered. Failures are checked by their cause:
 * transport trouble must give KlishttpdScriptExecutionException, a refused script
 * KlishttpdScriptError, and a non-JSON answer KlishttpdUnmarshallException. The last test runs
 * EtNetworkSettingsTest both in-process and in a separate JVM.
 */
package taltalor.et.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import klishttpd.KlishttpdStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpServer;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.InterfaceSettings.LinkSpeed;
import taltalor.api.et.network.IpRoute;
import taltalor.et.klish.KlishttpdScriptError;
import taltalor.et.klish.KlishttpdScriptExecutionException;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.klish.KlishttpdUnmarshallException;
import taltalor.et.klish.json.KlishJsonMap;
import taltalor.et.power.EtPowerController;
import taltalor.et.testing.EtNetworkSettingsTest;

public class EtNetworkControllerTest
{
	private KlishttpdStandIn platform;
	private KlishttpdURLConnection klishCon;
	private EtNetworkController con;

	@Before
	public void startPlatform() throws IOException
	{
		// Port 0 lets the system choose a free port, which is then read back with getPort().
		platform = new KlishttpdStandIn(0, null);
		platform.start();
		klishCon = connection(platform.getPort());
		con = new EtNetworkController(klishCon);
	}

	@After
	public void stopPlatform()
	{
		platform.stop();
	}

	private static KlishttpdURLConnection connection(int port) throws IOException
	{
		return new KlishttpdURLConnection(new URL("http://127.0.0.1:" + port + "/"));
	}

	private static InetAddress ip(String text)
	{
		// toIp returns null on bad text, so a typo here gives a null address rather than an
		// exception.
		return KlishJsonMap.toIp(text);
	}

	private static Throwable cause(ThrowingRunnable call)
	{
		// Every controller failure must arrive as BackendException, and its cause tells which
		// klish failure it was.
		return assertThrows(BackendException.class, call).getCause();
	}

	@Test
	public void readsAPortsSettingsWithinTheScriptTimeouts() throws Exception
	{
		InterfaceSettings settings = con.getInterfaceSettings(Port.A);
		// These are port A's values on a fresh server. The gateway prints with a leading slash
		// because InetAddress.toString shows an empty host name before the slash.
		assertEquals("I{ON,UP,static,02:00:00:00:00:0A,192.168.1.10/255.255.255.0,/192.168.1.1}", settings.toString());
		assertTrue(settings.isAutonegotiationEnabled());
		assertEquals("10Mb/s,100Mb/s,1000Mb/s", settings.getAutonegotiationParams().toString());

		// A server socket that never accepts still lets the TCP connect complete through its
		// backlog, but no answer ever comes, so the 200 ms read timeout must fire.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			EtNetworkController slow = new EtNetworkController(connection(silent.getLocalPort()));
			slow.setScriptConnectionTimeout(500);
			slow.setScriptReadingTimeout(200);
			long started = System.currentTimeMillis();
			assertTrue(cause(() -> slow.getInterfaceSettings(Port.B)) instanceof KlishttpdScriptExecutionException);
			// The 5 s bound is far below the 30 s default read timeout, which shows the setter
			// took effect.
			assertTrue(System.currentTimeMillis() - started < 5000);
		}
	}

	@Test
	public void writesAPortsSettings() throws Exception
	{
		InterfaceSettings settings = con.getInterfaceSettings(Port.B);
		// First only DHCP is switched, then every other field. Each write is followed by a read of
		// the same port.
		settings.setDhcpEnabled(true);
		con.setInterfaceSettings(Port.B, settings);
		assertTrue(con.getInterfaceSettings(Port.B).isDhcpEnabled());
		settings.setDhcpEnabled(false);
		settings.setMacAddress(new byte[] { 2, 0, 0, 0, 0, (byte) 0xBB });
		settings.setIpNetworkAddress(new EtNetworkAddress(ip("10.1.2.3"), ip("255.0.0.0")));
		settings.setDefaultRoute(ip("10.0.0.1"));
		settings.setAutonegotiationEnabled(false);
		settings.setLinkSpeed(LinkSpeed.SPEED_100MB);
		con.setInterfaceSettings(Port.B, settings);

		InterfaceSettings read = con.getInterfaceSettings(Port.B);
		assertEquals("I{ON,UP,static,02:00:00:00:00:BB,10.1.2.3/255.0.0.0,/10.0.0.1}", read.toString());
		assertFalse(read.isAutonegotiationEnabled());
		assertEquals(LinkSpeed.SPEED_100MB, read.getLinkSpeed());
		// Writing port B must leave port A's default gateway unchanged.
		assertEquals("/192.168.1.1", con.getInterfaceSettings(Port.A).getDefaultRoute().toString());
	}

	@Test
	public void turnsAPortDownAndUp() throws Exception
	{
		con.setInterfaceEnabled(Port.A, false);
		assertFalse(con.getInterfaceSettings(Port.A).isEnabled());
		// Disabling the port is expected to take its link down as well.
		assertFalse(con.getInterfaceSettings(Port.A).isLinkUp());
		con.setInterfaceEnabled(Port.A, true);
		assertTrue(con.getInterfaceSettings(Port.A).isEnabled());
	}

	@Test
	public void appliesEachPartAlone() throws Exception
	{
		// A fresh EtInterfaceSettings with only MAC, DHCP and autonegotiation set. Each apply call
		// must change only its own part.
		EtInterfaceSettings settings = new EtInterfaceSettings();
		settings.setMacAddress("02:00:00:00:00:CC");
		settings.setDhcpEnabled(true);
		settings.getAutonegotiationParams().setEnabled(LinkSpeed.SPEED_100MB, true);
		settings.setAutonegotiationEnabled(true);

		con.applyMacSettings(Port.A, settings);
		// After applyMacSettings, only the MAC differs from port A's starting values.
		assertEquals("I{ON,UP,static,02:00:00:00:00:CC,192.168.1.10/255.255.255.0,/192.168.1.1}",
				con.getInterfaceSettings(Port.A).toString());
		con.applyIpSettings(Port.A, settings);
		assertTrue(con.getInterfaceSettings(Port.A).isDhcpEnabled());
		con.applyLinkSettings(Port.A, settings);
		InterfaceSettings read = con.getInterfaceSettings(Port.A);
		assertEquals("100Mb/s", read.getAutonegotiationParams().toString());
		// Advertising only 100Mb/s also makes 100Mb/s the reported link speed.
		assertEquals(LinkSpeed.SPEED_100MB, read.getLinkSpeed());

		settings.setDhcpEnabled(false);
		settings.setIpNetworkAddress(new EtNetworkAddress(ip("172.16.0.2"), ip("255.255.255.0")));
		con.applyIpSettings(Port.A, settings);
		// Turning DHCP off with a new address leaves no default gateway, which prints as --.
		assertEquals("I{ON,UP,static,02:00:00:00:00:CC,172.16.0.2/255.255.255.0,--}",
				con.getInterfaceSettings(Port.A).toString());
	}

	@Test
	public void startsAndStopsUsbRouting() throws Exception
	{
		// USB routing is stopped on a new server.
		assertFalse(con.getUsbRoutingSettings().isEnabled());
		con.setUsbRoutingEnabled(true);
		assertTrue(con.getUsbRoutingSettings().isEnabled());
		con.setUsbRoutingEnabled(false);
		assertFalse(con.getUsbRoutingSettings().isEnabled());
	}

	@Test
	public void setsTheNameServers() throws Exception
	{
		EtDnsSettings dns = new EtDnsSettings();
		dns.setNameservers(Arrays.asList(ip("10.0.0.53"), ip("8.8.8.8")));
		con.setDnsSettings(dns);
		assertEquals(dns.getNameservers(), con.getDnsSettings().getNameservers());
		// An empty EtDnsSettings clears every name server.
		con.setDnsSettings(new EtDnsSettings());
		assertTrue(con.getDnsSettings().getNameservers().isEmpty());
	}

	@Test
	public void setsListsAndRemovesRoutes() throws Exception
	{
		IpRoute lab = new EtIpRoute(new EtNetworkAddress(ip("10.10.0.0"), ip("255.255.0.0")), ip("192.168.1.254"));
		IpRoute office = new EtIpRoute(new EtNetworkAddress(ip("172.20.0.0"), ip("255.255.255.0")), ip("192.168.2.1"));
		con.setRoute(lab);
		con.setRoute(office);
		List<IpRoute> table = con.getRoutingTable();
		// Routes are compared by toString, so the table must list both routes with the same
		// addresses and in the order they were added.
		assertEquals(Arrays.asList(lab.toString(), office.toString()), Arrays.asList(table.get(0).toString(), table.get(1).toString()));

		con.removeRoute(lab);
		table = con.getRoutingTable();
		assertEquals(1, table.size());
		assertEquals(office.toString(), table.get(0).toString());
		// Removing a route that is already gone is refused by klishttpd, not silently ignored.
		assertTrue(cause(() -> con.removeRoute(lab)) instanceof KlishttpdScriptError);
	}

	@Test
	public void powersThePlatformOffAndItRefusesAllThatFollows() throws Exception
	{
		// After poweroff every script is refused with the message text, including a second
		// poweroff.
		new EtPowerController(klishCon).powerOff();
		assertFalse(platform.isPowered());
		Throwable refused = cause(() -> con.getInterfaceSettings(Port.A));
		assertTrue(refused instanceof KlishttpdScriptError);
		assertEquals("% The platform is powered off", refused.getMessage());
		assertTrue(cause(() -> new EtPowerController(klishCon).powerOff()) instanceof KlishttpdScriptError);
	}

	@Test
	public void anAbsentOrStrangeServiceIsABackendFailure() throws Exception
	{
		platform.stop();
		assertTrue(cause(() -> con.setInterfaceEnabled(Port.A, true)) instanceof KlishttpdScriptExecutionException);
		assertTrue(cause(() -> new EtPowerController(klishCon).powerOff()) instanceof KlishttpdScriptExecutionException);

		// An HTTP server that answers 200 with HTML: the script succeeds, but its answer is not a
		// JSON object.
		HttpServer strange = HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		strange.createContext("/", exchange -> {
			byte[] page = "<html>klish</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		strange.start();
		try
		{
			EtNetworkController confused = new EtNetworkController(connection(strange.getAddress().getPort()));
			// getUsbRoutingSettings parses the answer, unlike powerOff, so this is the call that
			// shows KlishttpdUnmarshallException.
			assertTrue(cause(() -> confused.getUsbRoutingSettings()) instanceof KlishttpdUnmarshallException);
		}
		finally
		{
			strange.stop(0);
		}
	}

	@Test
	public void theSettingsProgramMovesAPortUpByOneOrToDhcp() throws Exception
	{
		String url = "http://127.0.0.1:" + platform.getPort() + "/";
		// Given only the URL and a port, the program moves port A's address and gateway up by one:
		// .10 to .11 and .1 to .2.
		EtNetworkSettingsTest.main(new String[] { url, "a" });
		InterfaceSettings read = con.getInterfaceSettings(Port.A);
		assertEquals("192.168.1.11/255.255.255.0", read.getIpNetworkAddress().toString());
		assertEquals("/192.168.1.2", read.getDefaultRoute().toString());

		// An upper-case port name followed by "dhcp" switches port B to DHCP.
		EtNetworkSettingsTest.main(new String[] { url, "B", "dhcp" });
		assertTrue(con.getInterfaceSettings(Port.B).isDhcpEnabled());

		// This runs in a separate JVM because the program exits on bad arguments. Given only the
		// URL, it must print usage and exit with status 255.
		Process usage = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), EtNetworkSettingsTest.class.getName(), url).start();
		assertTrue(new String(usage.getInputStream().readAllBytes()).startsWith("Usage:"));
		assertEquals(255, usage.waitFor());
	}
}
