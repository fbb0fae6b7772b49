// Stand-in for the dhroid library's entry point (net.duohuo.dhroid.Dhroid), written from its one caller.
package net.duohuo.dhroid;

import android.app.Application;

/**
 * Keeps the application, which the rest of the library reaches through {@link #app}.
 */
public final class Dhroid {
	public static Application app;

	private Dhroid() {
	}

	public static void init(Application application) {
		app = application;
	}
}
