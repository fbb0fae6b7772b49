/*
 * Every getter goes through get, which turns a null object, a null key, a missing key or a JSON
 * null into null. The numeric getters then go through getNumber, which also accepts numbers sent
 * as text, and they narrow the result with Java's usual conversions.
 */
package com.seldevan.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from org.json objects. The two-argument forms return null when the object is
 * null or the key is absent, JSON null, or not of the asked type; the three-argument forms return
 * the given default instead.
 */
public final class BbgJSONUtil {

	private BbgJSONUtil() {
	}

	private static Object get(JSONObject jo, String key) {
		// isNull is true both for a missing key and for JSONObject.NULL, so neither one reaches
		// the type checks.
		if (jo == null || key == null || jo.isNull(key)) {
			return null;
		}
		return jo.opt(key);
	}

	private static Number getNumber(JSONObject jo, String key) {
		final Object o = get(jo, key);
		if (o instanceof Number) {
			return (Number) o;
		}
		// Numbers sent as text are parsed: "12" gives a Long, and "12.5" or "1e3" gives a Double.
		// Text that does not parse, such as "abc", gives null, so the two-argument getters return
		// null and the others return their default.
		if (o instanceof String) {
			final String s = ((String) o).trim();
			try {
				return s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0 ? (Number) Double.valueOf(s)
						: (Number) Long.valueOf(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public static Integer getInt(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		// intValue truncates and wraps, so 12.9 gives 12 and the Long 4294967297 gives 1.
		return n == null ? null : n.intValue();
	}

	public static int getInt(JSONObject jo, String key, int def) {
		final Number n = getNumber(jo, key);
		return n == null ? def : n.intValue();
	}

	public static Long getLong(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		return n == null ? null : n.longValue();
	}

	public static long getLong(JSONObject jo, String key, long def) {
		final Number n = getNumber(jo, key);
		return n == null ? def : n.longValue();
	}

	public static Byte getByte(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		// byteValue keeps only the low 8 bits, so 300 becomes 44 and 200 becomes -56.
		return n == null ? null : n.byteValue();
	}

	public static byte getByte(JSONObject jo, String key, byte def) {
		final Number n = getNumber(jo, key);
		return n == null ? def : n.byteValue();
	}

	public static Short getShort(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		return n == null ? null : n.shortValue();
	}

	public static short getShort(JSONObject jo, String key, short def) {
		final Number n = getNumber(jo, key);
		return n == null ? def : n.shortValue();
	}

	public static Double getDouble(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		return n == null ? null : n.doubleValue();
	}

	public static Float getFloat(JSONObject jo, String key) {
		final Number n = getNumber(jo, key);
		return n == null ? null : n.floatValue();
	}

	public static float getFloat(JSONObject jo, String key, float def) {
		final Number n = getNumber(jo, key);
		return n == null ? def : n.floatValue();
	}

	public static Boolean getBoolean(JSONObject jo, String key) {
		final Object o = get(jo, key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			// Any number whose integer part is not 0 reads as true, so 0.5 truncates to 0 and
			// reads false.
			return ((Number) o).intValue() != 0;
		}
		if (o instanceof String) {
			// Only "true", in any case, gives true; any other text gives false rather than null,
			// so the default is not used for it.
			return Boolean.valueOf((String) o);
		}
		return null;
	}

	public static boolean getBoolean(JSONObject jo, String key, boolean def) {
		final Boolean b = getBoolean(jo, key);
		return b == null ? def : b;
	}

	public static String getString(JSONObject jo, String key) {
		final Object o = get(jo, key);
		// Any value that is not null is turned into text, so the number 5 gives "5" and a nested
		// object gives its JSON text.
		return o == null ? null : o.toString();
	}

	public static String getString(JSONObject jo, String key, String def) {
		final Object o = get(jo, key);
		return o == null ? def : o.toString();
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		final Object o = get(jo, key);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		final Object o = get(jo, key);
		return o instanceof JSONArray ? (JSONArray) o : null;
	}

	public static JSONObject getJSONObjectAt(JSONArray ja, int index) {
		// optJSONObject gives null for an index out of range or for an element of another type.
		return ja == null ? null : ja.optJSONObject(index);
	}

	public static JSONArray getJSONArrayAt(JSONArray ja, int index) {
		return ja == null ? null : ja.optJSONArray(index);
	}
}
