package taltalor.util.json;

import java.util.List;

/**
 * Базовая обертка списка JSON.
 * 
 * При работе с JSON рекомендуется использовать именно данный класс
 * и {@link JsonValue} и {@link JsonMap} как обертки для данных JSON.  
 */
public class JsonList extends AbstractJsonList<JsonValue, JsonList, JsonMap>
{
	/**
	 * Конструктор.
	 */
	public JsonList() 
	{
		super(new BasicJsonWrapper());
	}
	
	public JsonList(List<Object> list) {
		super(new BasicJsonWrapper(), list);
	}
	
	public JsonList(AbstractJsonList list) {
		// Shares the other wrapper's backing list instead of copying it.
		this(list.getList());
	}
}
