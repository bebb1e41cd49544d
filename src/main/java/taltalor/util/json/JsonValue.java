/*
 * Concrete JSON value whose conversions build JsonList and JsonMap via BasicJsonWrapper.
 */
package taltalor.util.json;

/**
 * Базовая обертка для данных {JSON}.
 * */ 
public class JsonValue extends AbstractJsonValue<JsonValue, JsonList, JsonMap>
{
	public JsonValue(Object value) 
	{
		super(new BasicJsonWrapper(), value);
	}
	
	public JsonValue(AbstractJsonValue jsonValue) {
		// Keeps only the raw value, not the other wrapper.
		super(new BasicJsonWrapper(), jsonValue.getValue());
	}

}
