package taltalor.util.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Абстрактная обертка вокруг {@link Map Map&lt;String, Object&gt;} выдающая {@link AbstractJsonValue} вместо {@link Object} на
 * которые оборачивает элементы {@link Map Map&lt;String, Object&gt;} более специфичных классов {@link JsonMap} и др.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractJsonMap<
					V extends AbstractJsonValue<V, L, M>
				,	L extends AbstractJsonList<V, L, M>
				,	M extends AbstractJsonMap<V, L, M>
>
		implements Map<String, V>
{
	// первый ключ и остаток составного ключа после первой точки
	protected static final Pattern FIRST_REST_KEYS = Pattern.compile("^([^.]+)(\\.(.*))?$");

	
	/**
	 * Обертка
	 */
	protected JsonWrapper<V, L, M> wrapper;
	
	/**
	 * Обертываемый словарь данных
	 */
	protected Map<String, Object> map;
	
	
	/**
	 * Конструктор по умолчанию, создает новый словарь как
	 * {@link HashMap new HashMap&lt;String, Object&gt;}  
	 * @param wrapper обертка словаря
	 */
	public AbstractJsonMap(JsonWrapper<V, L, M> wrapper) 
	{
		// Wraps a fresh HashMap, so the map starts empty and is owned by this wrapper.
		this(wrapper, new HashMap<String, Object>());
	}

	/**
	 * @param wrapper обертка словаря
	 * @param map обертываемый словарь
	 */
	protected AbstractJsonMap(JsonWrapper<V, L, M> wrapper, Map<String, Object> map) 
	{
		this.wrapper = wrapper;
		// The map is stored as given, not copied, and is shared with whoever passed it.
		this.map = map;
	}


	public void clear() 
	{
		map.clear();
	}

	public boolean containsKey(Object key) 
	{
		// Dots are not split here, unlike get, put and remove: "a.b" only matches a literal key.
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) 
	{ 
		return map.containsValue(value);
	} 

	public Set<Entry<String, V>> entrySet() 
	{
		// Builds a snapshot of immutable entries, so later map changes are not reflected and
		// setValue fails.
		HashSet<Entry<String, V>> set = new HashSet<Entry<String, V>>();
		for (Entry<String, Object> entry : map.entrySet())
		{
			AbstractMap.SimpleImmutableEntry<String, V> sentry = new 
				AbstractMap.SimpleImmutableEntry<String, V>(entry.getKey(), wrapper.wrapValue(entry.getValue()));
			set.add(sentry);
		}
		return set;
	}

	public boolean equals(Object object) 
	{
		// Another JSON map is compared by its raw map, since its get returns wrappers.
		return object instanceof AbstractJsonMap ? map.equals(((AbstractJsonMap<V, L, M>) object).map) : map.equals(object);
	}
	
	/**
	 * Разобрать полный ключ и получить первый ключ
	 * и соответствующую часть полного ключа от первой точки до конца (это не разделение по точке).
	 * Например для "a.b.c.d" получаем результирующий массив из двух элементов {"a", "b.c.d"}
	 * @param key полный ключ 
	 * @return первый ключ и остаток 
	 */
	protected String[] firstRestKeys(String key)
	{
		String[] a = null;
		if (key != null)
		{
			Matcher m = FIRST_REST_KEYS.matcher(key);
			// Keys such as "" or ".a" do not match and are kept whole as one key.
			if (m.find())
			{
				String first = m.group(1);
				String rest  = m.group(3);
				a = new String[] {first, (!"".equals(rest)) ? rest : null};
			}
			else
				a = new String[] {key, null};
		}
		return a;
	}
	
	public V get(Object key) 
	{
		V value = null;
		if (key != null)
		{
			String[] pair = firstRestKeys(key.toString());
			if (pair[1] != null)
			{
				// A missing first key gives null. A scalar under it becomes a one-key map named
				// after its own text, so for a = 5, "a.5" returns 5.
				M submap = wrapper.wrapValue(map.get(pair[0])).asMap();
				if (submap != null)
					value = submap.get(pair[1]);
			}
			else
			{
				Object val = map.get(pair[0]);
				// A stored null and a missing key both give null.
				if (val != null)
					value = wrapper.wrapValue(val);
			}
		}
		return value;
	}
	
	public boolean getAsBoolean(Object key)
	{
		V value = get(key);
		return value != null ? value.asBoolean() : false;
	}
	
	public byte getAsByte(Object key)
	{
		V value = get(key);
		return value != null ? value.asByte() : 0;
	}
	
	public double getAsDouble(Object key)
	{
		V value = get(key);
		return value != null ? value.asDouble() : 0.0;
	}
	
	public float getAsFloat(Object key)
	{
		V value = get(key);
		return value != null ? value.asFloat() : 0.0f;
	}
	
	public int getAsInt(Object key)	
	{
		V value = get(key);
		return value != null ? value.asInt() : 0;
	}
	
	/**
	 * Получить соответствующее значение, преобразовав к списку если нужно
	 */
	public L getAsList(Object key) {
		V value = get(key);
		// A missing key gives an empty list rather than null.
		return value != null ? value.asList() : wrapper.wrapList(null);
	}
	
	public long getAsLong(Object key)
	{
		V value = get(key);
		return value != null ? value.asLong() : 0;
	}
	
	public M getAsMap(Object key)
	{
		V value = get(key);
		return value != null ? value.asMap() : null;
	}
	
	public Number getAsNumber(Object key)
	{
		V value = get(key);
		return value != null ? value.asNumber() : null;
	}
		
	public short getAsShort(Object key)
	{
		V value = get(key);
		return value != null ? value.asShort() : 0;
	}
	
	public String getAsString(Object key) 
	{
		// A missing key gives "", while a stored value goes through asString().
		return get(key) != null ? get(key).asString() : "";
	}
	
	public Map<String, Object> getMap() 
	{
		return map;
	}

	public int hashCode()
	{
		return map.hashCode();
	}

	public boolean isEmpty() 
	{
		return map.isEmpty();
	}

	public Set<String> keySet() 
	{
		// Live key view of the backing map; removing from it removes entries.
		return map.keySet();
	}

	public V put(String key, V value) 
	{
		if (key != null)
		{
			String[] pair = firstRestKeys(key);
			if (pair[1] != null)
			{
				// The nested call handles the rest of the key, so "a.b.c" walks two levels down.
				M submap = wrapper.wrapValue(map.get(pair[0])).asMap();
				if (submap == null || !(map.get(pair[0]) instanceof Map))
				{
					// A missing first key, or a number or text under it, gets a new empty map stored
					// under it, which the nested put then fills.
					submap = wrapper.wrapMap(null);
					map.put(pair[0], submap.map);
				}
				value = submap.put(pair[1], value);
			}
			else if (value != null)
			{
				// Stores under the first key, as get reads it, so "a." is "a". Returns the previous
				// value, or null when the key had no prior non-null value.
				Object previous = map.put(pair[0], value.asIs());
				value = previous != null ? wrapper.wrapValue(previous) : null;
			}
			else
			{
				Object previous = map.put(pair[0], null);
				value = previous != null ? wrapper.wrapValue(previous) : null;
			}
		}
		else
			value = null;
		
		return value;
	}
	
	public void putAll(Map<? extends String, ? extends V> map) 
	{
		// Unlike put, keys are copied as given: dotted keys are not split into nested maps.
		if (map instanceof AbstractJsonMap)
			this.map.putAll(((AbstractJsonMap<V, L, M>)map).map);
		else
			for(Entry<? extends String, ? extends V> entry : map.entrySet())
			{
				V value = entry.getValue(); 
				if (value != null)
					this.map.put(entry.getKey(), value.asIs());
				else
					this.map.put(entry.getKey(), null);
			}
	}

	public V remove(Object key) 
	{
		V value = null;
		if (key != null)
		{
			String[] pair = firstRestKeys(key.toString());
			Object object = null;
			if (pair[1] != null)
			{
				M submap = wrapper.wrapValue(map.get(pair[0])).asMap();
				if (submap != null)
					value = submap.remove(pair[1]);
			}
			else
			{
				// Only a single-level key is removed from this map; dotted keys remove from the
				// nested map.
				object = map.remove(pair[0]);
				if (object != null)
					value = wrapper.wrapValue(object);
			}
		}
		return value;
	}
		
	public int size() 
	{
		return map.size();
	}

	public String toString()
	{
		return map != null ? map.toString() : "(null)";
	}

	public Collection<V> values()
	{
		// The values are copied into a new list, so changes to it do not reach the map.
		ArrayList<Object> list = new ArrayList<Object>(map.values());
		return wrapper.wrapList(list);  
	}
}
