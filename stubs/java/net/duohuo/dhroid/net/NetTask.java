// Stand-in for the dhroid library's request callback (net.duohuo.dhroid.net.NetTask), written from its callers.
package net.duohuo.dhroid.net;

import android.content.Context;

/**
 * What a {@link DhNet} request does with its reply. doInBackground runs on the request's worker
 * thread; transfer and the methods it calls run on the UI thread. A reply (HTTP 2xx) goes to
 * OnCode and then doInUI with transfer 0; a failed request (no connection, or another HTTP
 * status) comes with {@link #TRANSFER_ERROR} and goes to onErray only.
 */
public abstract class NetTask {
	/** The transfer code of a request that got no reply. */
	public static final int TRANSFER_ERROR = -800;

	final Context context;

	public NetTask(Context context) {
		this.context = context;
	}

	/** On the worker thread, before anything runs on the UI thread; only for replies. */
	public void doInBackground(Response response) {
	}

	public abstract void doInUI(Response response, Integer transfer);

	public void transfer(Response response, Integer what) {
		if (what != null && what == TRANSFER_ERROR) {
			onErray(response);
		} else {
			OnCode(response);
			doInUI(response, what);
		}
	}

	public void onErray(Response response) {
	}

	public void OnCode(Response response) {
	}
}
