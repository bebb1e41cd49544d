package taltalor.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Абстрактная обертка вокруг {@link List List&lt;Object&gt;} выдающая {@link AbstractJsonValue} вместо {@link Object} на
 * которые оборачивает элементы {@link List List&lt;Object&gt;} более специфичных классов {@link JsonList} и др.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class AbstractJsonList<
					V extends AbstractJsonValue<V, L, M>
				,	L extends AbstractJsonList<V, L, M>
				,	M extends AbstractJsonMap<V, L, M>
>
		implements List<V>
{
	// Each step wraps or unwraps one element, so list edits made through this iterator land in the
	// backing raw list.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	class JsonIterator implements ListIterator<V>
	{
		protected ListIterator<Object> iter;
		
		public JsonIterator(ListIterator<Object> iter) { super(); this.iter = iter; }

		public void add(V value)
		{
			// Only the raw value is stored, never the wrapper; null goes in as a plain null
			// element.
			if (value != null)
				iter.add(value.asIs());
			else
				iter.add(null);
		}

		public boolean hasNext()			{ return iter.hasNext(); }
		public boolean hasPrevious()		{ return iter.hasPrevious(); }
		public V next()	
		{
			Object o = iter.next();
			// A null element comes back as null, while get(int) wraps it, so the two can differ
			// for the same slot.
			return o != null ? wrapper.wrapValue(o) : null;
		}
		public int nextIndex()				{ return iter.nextIndex(); }
		public V previous()	
		{
			Object o = iter.previous();
			return o != null ? wrapper.wrapValue(o) : null;
		}
		public int previousIndex()			{ return iter.previousIndex(); }
		public void remove()				{ iter.remove(); }

		public void set(V val)
		{
			if (val != null)
				iter.set(val.asIs());
			else
				iter.set(null);
		}
	}
	
	
	/**
	 * Обертка
	 */
	protected JsonWrapper<V, L, M> wrapper;
	
	/**
	 * Обертываемый список
	 */
	protected List<Object> list;
	
	
	/**
	 * Конструктор по умолчанию, создает новый список как
	 * {@link ArrayList new ArrayList&lt;Object&gt;}  
	 * @param wrapper обертка списка
	 */
	protected AbstractJsonList(JsonWrapper<V, L, M> wrapper) 
	{
		// Wraps a fresh ArrayList, so the list starts empty and is owned by this wrapper.
		this(wrapper, new ArrayList<Object>());
	}

	/**
	 * @param wrapper обертка списка
	 * @param list обертываемый список 
	 */
	protected AbstractJsonList(JsonWrapper<V, L, M> wrapper, List<Object>  list) 
	{
		// The list is stored as given, not copied: later changes on either side are seen by both.
		this.wrapper = wrapper;
		this.list = list;
	}


	public void add(int index, V value) 
	{
		if (value != null)
			list.add(index, value.asIs());
		else
			list.add(index, null);
	}

	public boolean add(V value)
	{
		return value != null ? list.add(value.asIs()) : list.add(null);  
	}
	
	public boolean addAll(int idx, Collection<? extends V> c) {
		return false;
	}

	public boolean addAll(Collection<? extends V> c) 
	{
		boolean changed = false;
		// A JSON list passes its raw elements straight across, skipping wrapping and unwrapping.
		if (c instanceof AbstractJsonList)
			changed = list.addAll(((AbstractJsonList<V, L, M>)c).list);
		else
			for(V value : c)
				changed = value != null ? list.add(value.asIs()) : list.add(null);
		
		return changed;
	}

	public void clear() 
	{
		list.clear();
	}

	public boolean contains(Object object) 
	{
		// Compares against raw elements; a wrapper equals its raw element, so either may be
		// passed.
		return list.contains(object);
	}

	public boolean containsAll(Collection<?> collection) 
	{
		return list.containsAll(collection);
	}

	public boolean equals(Object object) 
	{
		// Another JSON list is compared by its raw list, since its elements come back wrapped.
		return object instanceof AbstractJsonList ? list.equals(((AbstractJsonList<V, L, M>) object).list) : list.equals(object);
	}

	public V get(int index) 
	{
		// A null element still gets a wrapper here, so the getAsX calls below read it as 0, false
		// or null instead of failing.
		return wrapper.wrapValue(list.get(index));
	}
	
	public boolean getAsBoolean(int index)
	{
		return get(index).asBoolean();
	}
	
	public byte getAsByte(int index)
	{
		return get(index).asByte();
	}
	
	public double getAsDouble(int index)
	{
		return get(index).asDouble();
	}
	
	public float getAsFloat(int index)
	{
		return get(index).asFloat();
	}
	
	public int getAsInt(int index)
	{
		return get(index).asInt();
	}
	
	/**
	 * Получить соответствующее значение, преобразовав к списку если нужно
	 */
	public L getAsList(int key) {
		return get(key).asList();
	}
	
	public long getAsLong(int index)
	{
		return get(index).asLong();
	}
	
	public M   getAsMap(int index)
	{
		return get(index).asMap();
	}
	
	public Number getAsNumber(int index)
	{
		return get(index).asNumber();
	}
		
	public short getAsShort(int index)
	{
		return get(index).asShort();
	}
	
	public String getAsString(int index) 
	{
		return get(index).asString();
	}
	
	// Returns the live backing list; changes to it show through this wrapper.
	public List<Object> getList() 
	{
		return list;
	}

	public int hashCode() 
	{
		return list.hashCode();
	}

	public int indexOf(Object object) 
	{
		return list.indexOf(object);
	}

	public boolean isEmpty() 
	{
		
		return list.isEmpty();
	}

	public Iterator<V> iterator() 
	{
		return listIterator();
	}

	public int lastIndexOf(Object object) 
	{
		return list.lastIndexOf(object);
	}

	public ListIterator<V> listIterator() 
	{
		return new JsonIterator(list.listIterator());
	}

	public ListIterator<V> listIterator(int index) 
	{
		return new JsonIterator(list.listIterator(index));
	}

	public V remove(int index)
	{
		return wrapper.wrapValue(list.remove(index));
	}

	public boolean remove(Object object) 
	{
		// Works on raw elements like contains(), so a raw value or its wrapper may be passed.
		return list.remove(object);
	}

	public boolean removeAll(Collection<?> collection) 
	{
		return list.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection)
	{
		return list.retainAll(collection);
	}

	public V set(int index, V value) 
	{
		Object previous;
		if (value != null)
		{
			previous = list.set(index, value.asIs());
		}
		else
		{
			previous = list.set(index, null);
		}
		// Returns the replaced element, or null when it was null.
		return previous != null ? wrapper.wrapValue(previous) : null; 
	}

	public int size()
	{
		return list.size();
	}

	public L subList(int fromIndex, int toIndex) 
	{
		// The sublist is a view of the backing list, so edits through it change this list.
		return wrapper.wrapList(list.subList(fromIndex, toIndex));
	}

	public Object[] toArray() 
	{
		return list.toArray();
	}

	public <T> T[] toArray(T[] array) 
	{
		return list.toArray(array);
	}

	public String toString()
	{
		// The list is null only when a null list was passed to the constructor.
		return list != null ? list.toString() : "(null)";
	}
}
