package taltalor.util.json;

import java.util.Map;

/**
 * Базовая обертка словаря JSON.
 * 
 * При работе с JSON рекомендуется использовать именно данный класс
 * и {@link JsonValue} и {@link JsonList} как обертки для данных JSON.  
 */
public class JsonMap extends AbstractJsonMap<JsonValue, JsonList, JsonMap>
{
	/**
	 * Конструктор.
	 */
	public JsonMap() 
	{
		super(new BasicJsonWrapper());
	}
	
	public JsonMap(Map<String, Object> map) {
		super(new BasicJsonWrapper(), map);
	}
	
	public JsonMap(AbstractJsonMap map) {
		// Shares the other wrapper's backing map instead of copying it.
		this(map.getMap());
	}
}
