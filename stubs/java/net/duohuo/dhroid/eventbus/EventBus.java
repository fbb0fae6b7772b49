// Stand-in for the dhroid library's event bus (net.duohuo.dhroid.eventbus.EventBus), written from its callers.
package net.duohuo.dhroid.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publish and subscribe by event name. fireEvent hands the event to every listener registered
 * for that name when it fires: at once on the UI thread, otherwise posted to it. Screens share one
 * bus through the IocContainer (@Inject).
 */
public class EventBus {
	private final Map<String, List<OnEventListener>> listeners = new HashMap<String, List<OnEventListener>>();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** tag is the caller's label for the registration; delivery goes by name alone. */
	public synchronized void registerListener(String name, String tag, OnEventListener listener) {
		List<OnEventListener> list = listeners.get(name);
		if (list == null) {
			list = new ArrayList<OnEventListener>();
			listeners.put(name, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void unregisterListener(String name, OnEventListener listener) {
		List<OnEventListener> list = listeners.get(name);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void fireEvent(String name, Object... params) {
		final List<OnEventListener> targets;
		synchronized (this) {
			List<OnEventListener> list = listeners.get(name);
			if (list == null || list.isEmpty()) {
				return;
			}
			targets = new ArrayList<OnEventListener>(list);
		}
		final Event event = new Event(params);
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				for (OnEventListener listener : targets) {
					listener.doInUI(event);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			uiHandler.post(deliver);
		}
	}
}
