package taltalor.util.json;

import java.util.List;
import java.util.Map;

/**
 * Обертка, строит обертки значений, списков и словарей JSON.
 */
public interface JsonWrapper<
					V extends AbstractJsonValue<V, L, M>
				,	L extends AbstractJsonList<V, L, M>
				,	M extends AbstractJsonMap<V, L, M>
>
{
	L wrapList(List<Object> list);

	M wrapMap(Map<String, Object> map);

	V wrapValue(Object obj);
}
