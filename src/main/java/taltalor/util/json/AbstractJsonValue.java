package taltalor.util.json;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Обертка для данных {JSON}.
 */
public abstract class AbstractJsonValue<V extends AbstractJsonValue<V, L, M>, L extends AbstractJsonList<V, L, M>, M extends AbstractJsonMap<V, L, M>>
{
	/**
	 * Обертка, строит нижеуказанные классы
	 */
	protected JsonWrapper<V, L, M> wrapper;
	
	/**
	 * Значение
	 */
	protected Object value;
	
	
	/**
	 * Конструктор.
	 * @param wrapper обертка, строит нижеуказанные классы
	 * @param value значение
	 */
	protected AbstractJsonValue(JsonWrapper<V, L, M> wrapper, Object value) 
	{
		this.wrapper = wrapper;
		this.value = value;
	}
	
	
	/**
	 * Получить значение в виде логического. Числа отличные от нуля, true и значения с непустым строковым
	 * представлением равны true.
	 * @return значение, приведенное к логическому. 
	 */
	public boolean asBoolean() 
	{
		// Numbers are cut by intValue() first, so 0.5 counts as false. Any non-empty text, "false"
		// included, counts as true.
		return value != null  
				? (value instanceof Boolean ? (Boolean) value : (value instanceof Number ? ((Number) value).intValue() != 0 : !value.toString().equals("")))
				: false;
	}

	/**
	 * Получить значение в виде байта. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к байту. 
	 */
	public byte asByte() 
	{
		Number num = asNumber();
		// Narrowing keeps only the low bits: 300 gives 44, since 300 - 256 = 44.
		return num != null ? num.byteValue() : 0;
	}

	/**
	 * Получить значение в виде вещественного числа двойной точности. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к вещественному числу двойной точности. 
	 */
	public double asDouble() 
	{
		Number num = asNumber();
		return num != null ? num.doubleValue() : 0;
	}

	/**
	 * Получить значение в виде вещественного числа. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к вещественному числу. 
	 */
	public  float asFloat()
	{
		Number num = asNumber();
		return num != null ? num.floatValue() : 0;
	}

	/**
	 * Получить значение в виде целого числа. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к целому числу. 
	 */
	public int asInt()
	{
		Number num = asNumber();
		return num != null ? num.intValue() : 0;
	}

	/**
	 * Получить значение как есть.
	 * 
	 * @return значение как есть. 
	 */
	public Object asIs()
	{
		// This is the raw value that lists and maps store; wrappers are never stored.
		return value;
	}

	/**
	 * Получить значение в виде списка. Если значение не является списком, то возвращается список 
	 * состоящий из значения. 
	 * 
	 * @return к списку. 
	 */
	public L asList()
	{
		return value != null 
				? (value instanceof List<?> 
						? wrapper.wrapList((List<Object>) value) 
						: wrapper.wrapList(Collections.singletonList(value))
				)
				: null ; 
	}

	/**
	 * Получить значение в виде целого длинного числа. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к целому длинному числу. 
	 */
	public long asLong()
	{
		Number num = asNumber();
		return num != null ? num.longValue() : 0;
	}

	/**
	 * Получить значение в виде словаря. Если значение не является словарем, то возвращается словарь
	 * с единственным ключом равным строковому представлению значения. 
	 * 
	 * @return к словарю. 
	 */
	public M asMap()
	{
		return value != null 
				? (value instanceof Map<?, ?> 
						? wrapper.wrapMap((Map<String, Object>)value) 
						: wrapper.wrapMap(Collections.singletonMap(value.toString(), value))
				)
				: null;
	}

	/**
	 * Получить значение в виде любого числа. При невозможности преобразования возвращается 0,
	 * при значении равном null возвращается null.
	 * 
	 * @return значение, приведенное к числу. 
	 */
	public Number asNumber()
	{
		Number result = null;
		if (value	!= null)
		{
			if (value instanceof Number)
				result = (Number) value; 
			else if (value instanceof Boolean)
				result = ((Boolean)value).booleanValue() ? new Integer(1) : new Integer(0);
			else
				try
				{
					// Text is parsed as a double, so "1e3" gives 1000.0. Unparsable text such as
					// "12abc" gives 0 instead of an error.
					result = new Double(Double.parseDouble(value.toString()));
				}
				catch (Exception e)
				{
					result = new Integer(0);
				}
		}
		return result;
	}

	/**
	 * Получить значение в виде короткого числа. При невозможности преобразования возвращается 0.
	 * 
	 * @return значение, приведенное к короткому числу. 
	 */
	public short asShort()
	{
		Number num = asNumber();
		return num != null ? num.shortValue() : 0;
	}

	/**
	 * Получить значение в виде строки. Значение преобразуется в строку при помощи
	 * toString().
	 * 
	 * @return значение, в виде строки. При значении равном null, возвращается null.
	 */
	public String asString()
	{
		return value != null ? value.toString() : null;
	}

	public boolean equals(Object object) {
		// Another wrapper is compared by its raw value; any other argument as given.
		if (object instanceof AbstractJsonValue)
			object = ((AbstractJsonValue<?, ?, ?>) object).value;
		return value != null ? value.equals(object) : object == null;
	}

	public Object getValue()
	{
		return value;
	}

	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}

	public String toString() 
	{
		return value != null ? value.toString() : "(null)";
	}
}
