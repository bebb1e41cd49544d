/*
 * Checks with JUnit how JsonMap treats dotted keys as paths through nested maps, compares wrappers
 * by content, and what its typed getters give for missing keys, nulls and text that holds numbers.
 */
package taltalor.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsonMapTest
{
	@Test
	public void dottedKeysWalkAndBuildNestedMaps()
	{
		JsonMap json = new JsonMap();
		// A dotted put is expected to build the maps "port" and "a" on the way, so the literal key
		// "port.a.addr" is never stored itself.
		json.put("port.a.addr", new JsonValue("192.168.1.10"));
		assertEquals("192.168.1.10", json.getAsMap("port").getAsMap("a").getAsString("addr"));
		assertEquals("192.168.1.10", json.getAsString("port.a.addr"));
		assertFalse(json.containsKey("port.a.addr"));
		// A path through a branch that does not exist gives null rather than throwing.
		assertNull(json.get("port.b.addr"));

		// Remove walks the same path and returns the removed value; the emptied map "port.a" stays
		// in place, and a second remove gives null.
		assertEquals("192.168.1.10", json.remove("port.a.addr").asString());
		assertTrue(json.getAsMap("port.a").isEmpty());
		assertNull(json.remove("port.a.addr"));

		// A dotted put under "mtu", which already holds a number, must still succeed and read back
		// 9000.
		json.put("mtu", new JsonValue(1500));
		json.put("mtu.max", new JsonValue(9000));
		assertEquals(9000, json.getAsInt("mtu.max"));
	}

	@Test
	public void wrappersOfEqualContentAreEqual()
	{
		Map<String, Object> raw = new HashMap<>();
		raw.put("addr", "10.0.0.5");
		raw.put("speeds", Arrays.asList("10", "100"));
		assertEquals(new JsonValue("10"), new JsonValue("10"));
		// Equality depends on content, not on which backing map instance is wrapped.
		assertEquals(new JsonMap(raw), new JsonMap(new HashMap<>(raw)));
		assertEquals(new JsonMap(raw).getAsList("speeds"), new JsonList(Arrays.<Object>asList("10", "100")));
	}

	@Test
	public void missingKeysGiveTheDefaultsAndTextIsReadAsNumbers()
	{
		Map<String, Object> raw = new HashMap<>();
		raw.put("speed", "1e3");
		raw.put("mtu", "12abc");
		raw.put("off", "false");
		raw.put("none", null);
		raw.put("list", Arrays.asList("10", "100"));
		JsonMap json = new JsonMap(raw);

		// Each typed getter has its own default for a missing key: "", 0, false, null for a map,
		// and an empty list.
		assertEquals("", json.getAsString("missing"));
		assertEquals(0, json.getAsInt("missing"));
		assertFalse(json.getAsBoolean("none"));
		assertNull(json.getAsMap("missing"));
		assertTrue(json.getAsList("missing").isEmpty());

		// Text is read as a number: "1e3" gives 1000, but "12abc" gives 0 rather than 12.
		assertEquals(1000, json.getAsInt("speed"));
		assertEquals(0, json.getAsInt("mtu"));
		assertTrue(json.getAsBoolean("off"));
		assertEquals(100, json.getAsList("list").getAsInt(1));
		// A scalar read as a list comes back as a one-item list.
		assertEquals(Arrays.asList("1e3"), json.getAsList("speed").getList());
	}
}
