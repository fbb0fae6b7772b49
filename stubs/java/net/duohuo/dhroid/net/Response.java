// Stand-in for the dhroid library's HTTP reply (net.duohuo.dhroid.net.Response), written from its callers.
package net.duohuo.dhroid.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One reply of {@link DhNet}: the body as the server sent it, read as a JSON object by
 * {@link #jSON()}, and a bundle of values that the request adds about itself (an upload sets
 * "uploading", "length" and "total").
 */
public class Response {
	private final String plain;
	private final Map<String, Object> bundle = new HashMap<String, Object>();
	private JSONObject json;
	private boolean parsed;

	public Response(String plain) {
		this.plain = plain;
	}

	/** The body as a JSON object, or null when the body is empty or not a JSON object. */
	public synchronized JSONObject jSON() {
		if (!parsed) {
			parsed = true;
			if (plain != null && plain.trim().startsWith("{")) {
				try {
					json = new JSONObject(plain);
				} catch (JSONException e) {
					json = null;
				}
			}
		}
		return json;
	}

	public Object getBundle(String key) {
		return bundle.get(key);
	}

	void addBundle(String key, Object value) {
		bundle.put(key, value);
	}
}
