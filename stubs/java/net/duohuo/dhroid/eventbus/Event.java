// Stand-in for the dhroid library's event (net.duohuo.dhroid.eventbus.Event), written from its callers.
package net.duohuo.dhroid.eventbus;

/**
 * One fired event: the parameters given to {@link EventBus#fireEvent}.
 */
public class Event {
	private final Object[] params;

	public Event(Object[] params) {
		this.params = params;
	}

	public Object[] getParams() {
		return params;
	}
}
