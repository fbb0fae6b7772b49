// Stand-in for the built-in printer device's AIDL service (woyou.aidlservice.jiuiv5.IWoyouService): a plain stand-in, no device is driven.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * The calls the app makes to the device's service: the text for its customer display.
 */
public interface IWoyouService extends IInterface {
	String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

	/** Callback of a device call; the app passes none. */
	interface ICallback {
	}

	void sendLCDString(String text, ICallback callback) throws RemoteException;

	/** The service side. asInterface gives a binder's own service, or one that logs the text. */
	abstract class Stub extends Binder implements IWoyouService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static IWoyouService asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IWoyouService) {
				return (IWoyouService) local;
			}
			return new IWoyouService() {
				@Override
				public void sendLCDString(String text, ICallback callback) {
					Log.i("IWoyouService", "LCD: " + text);
				}

				@Override
				public IBinder asBinder() {
					return binder;
				}
			};
		}
	}
}
