/*
 * Declares the add-on's binder interface with no methods of its own. Stub.asInterface returns the
 * local object for an in-process binder, and otherwise a Proxy that only wraps the remote binder
 * for asBinder.
 */
package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the Alerts add-on's service. The app calls none of its methods; it only
 * keeps the connected interface.
 */
public interface AlertService extends IInterface {

	/**
	 * There is no onTransact override, so incoming calls get only the Binder default handling.
	 */
	abstract class Stub extends Binder implements AlertService {
		static final String DESCRIPTOR = "com.mideren.batterysnap.alerts.aidl.AlertService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AlertService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof AlertService)
				return (AlertService) local;
			// Each call with a remote binder makes a new Proxy.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements AlertService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}
}
