// Stand-in for the dhroid library's JSON reader (net.duohuo.dhroid.net.JSONUtil), written from its callers.
package net.duohuo.dhroid.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from a JSON object. A key may be a dotted path ("data.sucList") into nested
 * objects. A missing value reads as 0, 0L or false for numbers and booleans, and as null for
 * strings, objects and arrays; so does any value read from a null object.
 */
public final class JSONUtil {
	private JSONUtil() {
	}

	private static Object opt(JSONObject jo, String key) {
		if (jo == null || key == null) {
			return null;
		}
		Object value = jo.opt(key);
		if (value == null && key.indexOf('.') > 0) {
			int dot = key.indexOf('.');
			return opt(jo.optJSONObject(key.substring(0, dot)), key.substring(dot + 1));
		}
		return value == JSONObject.NULL ? null : value;
	}

	public static String getString(JSONObject jo, String key) {
		Object value = opt(jo, key);
		return value == null ? null : value.toString();
	}

	public static Integer getInt(JSONObject jo, String key) {
		Object value = opt(jo, key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Long getLong(JSONObject jo, String key) {
		Object value = opt(jo, key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static Boolean getBoolean(JSONObject jo, String key) {
		Object value = opt(jo, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(value.toString().trim());
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		Object value = opt(jo, key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		Object value = opt(jo, key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public static JSONObject getJSONObjectAt(JSONArray ja, int index) {
		return ja == null ? null : ja.optJSONObject(index);
	}
}
