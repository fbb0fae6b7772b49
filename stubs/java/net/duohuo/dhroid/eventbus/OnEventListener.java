// Stand-in for the dhroid library's event listener (net.duohuo.dhroid.eventbus.OnEventListener), written from its callers.
package net.duohuo.dhroid.eventbus;

/**
 * Receives the events of the names it is registered for, on the UI thread.
 */
public abstract class OnEventListener {
	/** The answer is the listener's own; the bus delivers to every listener either way. */
	public Boolean doInUI(Event event) {
		return false;
	}
}
