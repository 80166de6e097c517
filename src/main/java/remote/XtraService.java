/*
 * Marshals the two calls, showLevel and refreshData, to the add-on service through Binder
 * transactions. The Proxy writes the interface token and the arguments, then waits for the reply.
 * On the serving side, Stub.onTransact checks the token, reads the arguments in the same order and
 * calls the local method. Codes, token and argument order must match on both sides, or a call
 * fails the token check or reaches the wrong method.
 */
package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Xtra add-on's service (com.cyveza.bsnapxtra/.services.MainService).
 * The descriptor is the add-on's AIDL name; Stub.asInterface gives the local object when the
 * binder is in this process, else a proxy that sends each call across.
 */
public interface XtraService extends IInterface {
	/**
	 * Shows the battery level in the add-on.
	 *
	 * @param level the level in percent
	 * @param state the charge state name
	 * @param text the level line (level, temperature, voltage, time left)
	 */
	void showLevel(short level, String state, String text) throws RemoteException;

	/**
	 * Asks the add-on to refresh its data.
	 */
	void refreshData() throws RemoteException;

	abstract class Stub extends Binder implements XtraService {
		static final String DESCRIPTOR = "com.cyveza.bsnapxtra.aidl.XtraService";
		static final int TRANSACTION_showLevel = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * Codes follow FIRST_CALL_TRANSACTION in declaration order, and the service must number
		 * them the same way.
		 */
		static final int TRANSACTION_refreshData = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static XtraService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof XtraService)
				return (XtraService) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_showLevel:
					data.enforceInterface(DESCRIPTOR);
					// The level travels as an int and is cast back to short; state is read before
					// text, matching the Proxy.
					showLevel((short) data.readInt(), data.readString(), data.readString());
					// Writing no exception tells the Proxy's readException there is nothing to
					// rethrow.
					reply.writeNoException();
					return true;
				case TRANSACTION_refreshData:
					data.enforceInterface(DESCRIPTOR);
					refreshData();
					reply.writeNoException();
					return true;
				// Answers the interface query with the descriptor.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				default:
					// Other codes go to the Binder default, which reports them as unhandled.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements XtraService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void showLevel(short level, String state, String text) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The short widens to int, and the strings must follow in the order onTransact
					// reads them.
					data.writeInt(level);
					data.writeString(state);
					data.writeString(text);
					// Flags 0 make the call wait for the reply, so readException can rethrow a
					// failure reported by the service.
					remote.transact(TRANSACTION_showLevel, data, reply, 0);
					reply.readException();
				} finally {
					// Recycled in finally, so the pooled parcels are returned even when transact
					// or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void refreshData() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// No arguments follow the token.
					remote.transact(TRANSACTION_refreshData, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
