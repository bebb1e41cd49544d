/*
 * A stand-in for the measurement platform's klishttpd command service, which can't be had here.
 * It is not the platform: it keeps, in memory, the state that the client library's klish commands
 * change and report (the ports a and b, USB routing, name servers, routes and the power), so that
 * the library and the app can run against it on this machine. JDK only.
 *
 * Protocol: a script is POSTed as text, one command a line. Commands run in order in the exec
 * mode; "configure terminal" enters the config mode, "port a|b" there enters the port mode, and
 * "exit" leaves a mode. In the port mode, mac, ip and dhcp changes wait for "apply". The answer
 * is 200 with a JSON object that merges what the show commands report, or 400 with the reason
 * when a command, port or value is refused; the commands before it have taken effect.
 *
 * Run alone: java stubs/klishttpd/KlishttpdStandIn.java <port>   (it listens on 127.0.0.1)
 */
package klishttpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KlishttpdStandIn {

	/** Addressing of a port, which the port mode changes in a copy until "apply". */
	static class Addressing implements Cloneable {
		boolean dhcp;
		String mac;
		String addr;
		String mask = "255.255.255.0";
		String gateway;

		Addressing(String mac, String addr, String gateway) {
			this.mac = mac;
			this.addr = addr;
			this.gateway = gateway;
		}

		Addressing copy() {
			try {
				return (Addressing) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static class PortState {
		boolean up = true;
		boolean autoneg = true;
		int speed = 1000;
		int advertise = 0x2A; // 0x2, 0x8, 0x20: 10, 100 and 1000 Mb/s
		Addressing addressing;

		PortState(Addressing addressing) {
			this.addressing = addressing;
		}
	}

	static class Refused extends Exception {
		Refused(String reason) {
			super(reason);
		}
	}

	private static final int[] SPEEDS = { 10, 100, 1000 };
	private static final int[] SPEED_BITS = { 0x2, 0x8, 0x20 };

	private final Map<String, PortState> ports = new LinkedHashMap<>();
	private final List<String> nameservers = new ArrayList<>();
	private final List<String[]> routes = new ArrayList<>(); // destination, mask, gateway
	private boolean usbRouting;
	private boolean powered = true;
	private final HttpServer server;
	private final PrintStream log;

	/** Listens on 127.0.0.1 at port, 0 for any free one; log, if not null, gets each command. */
	public KlishttpdStandIn(int port, PrintStream log) throws IOException {
		this.log = log;
		ports.put("a", new PortState(new Addressing("02:00:00:00:00:0A", "192.168.1.10", "192.168.1.1")));
		ports.put("b", new PortState(new Addressing("02:00:00:00:00:0B", "192.168.2.10", null)));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized boolean isPowered() {
		return powered;
	}

	/** The platform's power button: a powered-off platform refuses every script. */
	public synchronized void setPowered(boolean powered) {
		this.powered = powered;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: KlishttpdStandIn <port>");
			System.exit(255);
		}
		KlishttpdStandIn standIn = new KlishttpdStandIn(Integer.parseInt(args[0]), System.out);
		standIn.start();
		System.out.println("klishttpd stand-in listening at http://127.0.0.1:" + standIn.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		if (!exchange.getRequestMethod().equals("POST")) {
			status = 405;
			answer = "% POST a script";
		} else {
			try (InputStream in = exchange.getRequestBody()) {
				answer = json(run(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			} catch (Refused e) {
				status = 400;
				answer = "% " + e.getMessage();
				if (log != null) {
					log.println("klishttpd: refused: " + e.getMessage());
				}
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized Map<String, Object> run(String script) throws Refused {
		Map<String, Object> answer = new LinkedHashMap<>();
		int depth = 0; // 0 exec, 1 config, 2 port
		String portName = null;
		Addressing pending = null;
		for (String line : script.split("\n")) {
			String command = line.trim();
			if (command.isEmpty()) {
				continue;
			}
			if (!powered) {
				throw new Refused("The platform is powered off");
			}
			if (log != null) {
				log.println("klishttpd: " + command);
			}
			String[] w = command.split("\\s+");
			if (command.equals("exit") && depth > 0) {
				depth--;
			} else if (depth == 0) {
				if (command.equals("configure terminal")) {
					depth = 1;
				} else if (w.length == 4 && w[0].equals("show") && w[1].equals("port")) {
					showPort(port(w[2]), w[3], answer);
				} else if (command.equals("show android routing status")) {
					answer.put("ROUTING", usbRouting ? "started" : "stopped");
				} else if (command.equals("show ip name-server")) {
					answer.put("NAMESERVER", new ArrayList<>(nameservers));
				} else if (command.equals("show ip route")) {
					List<Object> table = new ArrayList<>();
					for (String[] route : routes) {
						Map<String, Object> entry = new LinkedHashMap<>();
						entry.put("DEST", route[0]);
						entry.put("MASK", route[1]);
						entry.put("GATEWAY", route[2]);
						table.add(entry);
					}
					answer.put("ROUTES", table);
				} else if (w.length == 4 && w[0].equals("port") && w[2].equals("state")) {
					port(w[1]).up = onOff(w[3], "up", "down");
				} else if (command.equals("system poweroff")) {
					powered = false;
				} else {
					throw new Refused("Unknown command: " + command);
				}
			} else if (depth == 1) {
				if (w.length == 2 && w[0].equals("port")) {
					portName = w[1];
					pending = port(portName).addressing.copy();
					depth = 2;
				} else if (w.length == 3 && command.startsWith("android routing ")) {
					usbRouting = onOff(w[2], "start", "stop");
				} else if (command.equals("no ip name-server")) {
					nameservers.clear();
				} else if (w.length == 3 && command.startsWith("ip name-server ")) {
					nameservers.add(ip(w[2]));
				} else if (w.length == 5 && command.startsWith("ip route ")) {
					String[] route = { ip(w[2]), ip(w[3]), ip(w[4]) };
					routes.removeIf(r -> r[0].equals(route[0]) && r[1].equals(route[1]));
					routes.add(route);
				} else if (w.length == 6 && command.startsWith("no ip route ")) {
					removeRoute(ip(w[3]), ip(w[4]), ip(w[5]));
				} else {
					throw new Refused("Unknown command: " + command);
				}
			} else {
				configurePort(ports.get(portName), pending, w, command);
			}
		}
		return answer;
	}

	private void configurePort(PortState port, Addressing pending, String[] w, String command) throws Refused {
		if (w.length == 2 && w[0].equals("mac")) {
			if (!w[1].matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
				throw new Refused("Invalid MAC address: " + w[1]);
			}
			pending.mac = w[1].toUpperCase();
		} else if (w.length == 3 && w[0].equals("ip") && w[1].equals("addr")) {
			pending.addr = ip(w[2]);
		} else if (w.length == 3 && w[0].equals("ip") && w[1].equals("mask")) {
			pending.mask = ip(w[2]);
		} else if (w.length == 3 && w[0].equals("ip") && w[1].equals("gateway")) {
			pending.gateway = w[2].equals("off") ? null : ip(w[2]);
		} else if (w.length == 2 && w[0].equals("dhcp")) {
			pending.dhcp = onOff(w[1], "enable", "disable");
		} else if (command.equals("apply")) {
			port.addressing = pending.copy();
		} else if (w.length == 2 && w[0].equals("autoneg")) {
			port.autoneg = onOff(w[1], "enable", "disable");
		} else if (w.length == 2 && w[0].equals("speed")) {
			int i = speedIndex(w[1]);
			if (i < 0) {
				throw new Refused("Invalid speed: " + w[1]);
			}
			port.speed = SPEEDS[i];
		} else if (w.length == 2 && w[0].equals("advertise") && w[1].matches("0[xX][0-9A-Fa-f]{1,8}")) {
			int mask = Integer.parseInt(w[1].substring(2), 16);
			if ((mask & ~0x2A) != 0) {
				throw new Refused("Invalid advertised speeds: " + w[1]);
			}
			port.advertise = mask;
		} else {
			throw new Refused("Unknown command: " + command);
		}
	}

	private void showPort(PortState port, String what, Map<String, Object> answer) throws Refused {
		if (what.equals("config")) {
			Addressing a = port.addressing;
			answer.put("PORT", port.up ? "up" : "down");
			answer.put("LINK", port.up ? "up" : "down");
			answer.put("BOOT", a.dhcp ? "dhcp" : "static");
			answer.put("MACA", a.mac);
			answer.put("ADDR", a.addr);
			answer.put("MASK", a.mask);
			answer.put("DFGW", a.gateway != null ? a.gateway : "off");
		} else if (what.equals("speed")) {
			List<Object> advertised = new ArrayList<>();
			int linkSpeed = port.speed;
			for (int i = 0; i < SPEEDS.length; i++) {
				if ((port.advertise & SPEED_BITS[i]) != 0) {
					advertised.add(SPEEDS[i] + "baseT/Full");
					if (port.autoneg) {
						linkSpeed = SPEEDS[i]; // the fastest advertised speed is negotiated
					}
				}
			}
			answer.put("LINKSPEED", linkSpeed + "Mb/s");
			answer.put("AUTONEGOTIATION", port.autoneg ? "on" : "off");
			answer.put("ADVERTISED_SPEED", advertised);
		} else {
			throw new Refused("Unknown command: show port ... " + what);
		}
	}

	private void removeRoute(String destination, String mask, String gateway) throws Refused {
		for (Iterator<String[]> it = routes.iterator(); it.hasNext();) {
			String[] r = it.next();
			if (r[0].equals(destination) && r[1].equals(mask) && r[2].equals(gateway)) {
				it.remove();
				return;
			}
		}
		throw new Refused("No such route: " + destination + " " + mask + " " + gateway);
	}

	private PortState port(String name) throws Refused {
		PortState port = ports.get(name);
		if (port == null) {
			throw new Refused("No such port: " + name);
		}
		return port;
	}

	private static int speedIndex(String speed) {
		for (int i = 0; i < SPEEDS.length; i++) {
			if (String.valueOf(SPEEDS[i]).equals(speed)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean onOff(String value, String on, String off) throws Refused {
		if (!value.equals(on) && !value.equals(off)) {
			throw new Refused("Expected " + on + " or " + off + ": " + value);
		}
		return value.equals(on);
	}

	private static String ip(String text) throws Refused {
		if (!text.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])")) {
			throw new Refused("Invalid IPv4 address: " + text);
		}
		return text;
	}

	@SuppressWarnings("unchecked")
	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<Object>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			return out.append(']').toString();
		}
		return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
