/*
 * Builds the concrete JsonList, JsonMap and JsonValue wrappers that the abstract JSON classes
 * request when wrapping raw elements.
 */
package taltalor.util.json;

import java.util.List;
import java.util.Map;

/**
 * Простейшая обертка базовых классов для JSON.
 */
public class BasicJsonWrapper implements JsonWrapper<JsonValue, JsonList, JsonMap>
{
	public JsonList wrapList(List<Object> list) 
	{
		// A null list yields a new empty JsonList.
		return list != null ? new JsonList(list) : new JsonList();
	}

	public JsonMap wrapMap(Map<String, Object> map) 
	{
		return map != null ? new JsonMap(map) : new JsonMap();
	}

	public JsonValue wrapValue(Object obj) 
	{
		// Null is wrapped too, not returned as null.
		return new JsonValue(obj);
	}
}
