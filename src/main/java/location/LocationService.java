/*
 * Binder glue for an add-on service that returns a Location. Stub.asInterface turns a service
 * binder into a LocationService. It gives the local object when the binder lives in this process,
 * and otherwise a Proxy that writes each call into a Parcel. The Proxy and onTransact must agree
 * on the transaction code, the interface token and the order of the four int arguments.
 */
package location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mideren.batterysnap.location.aidl.ILocationProvider;

/**
 * Client side of the Location add-on's service (com.mideren.batterysnap.location/.LocationProviderService),
 * whose binder interface is ILocationProvider.
 */
public interface LocationService extends ILocationProvider {

	abstract class Stub extends Binder implements LocationService {
		/**
		 * Sent as the interface token by the Proxy and checked by enforceInterface, so both sides
		 * must use the same string.
		 */
		static final String DESCRIPTOR = "com.mideren.batterysnap.location.aidl.ILocationProvider";
		static final int TRANSACTION_getLocation = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static LocationService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof LocationService)
				return (LocationService) local;
			// A remote binder gets a new Proxy on each call.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_getLocation:
					data.enforceInterface(DESCRIPTOR);
					// The arguments are read in the order the Proxy writes them; the two flags
					// travel as ints, non-zero meaning true.
					Location location = getLocation(data.readInt(), data.readInt(), data.readInt() != 0, data.readInt() != 0);
					reply.writeNoException();
					// A flag of 1 followed by the location, or a flag of 0 for no location, lets
					// the Proxy return null.
					if (location != null) {
						reply.writeInt(1);
						location.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				// Answers the interface query with the descriptor.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements LocationService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Location getLocation(int precision, int maxTime, boolean forceGPS, boolean useCellTower) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(precision);
					data.writeInt(maxTime);
					data.writeInt(forceGPS ? 1 : 0);
					data.writeInt(useCellTower ? 1 : 0);
					remote.transact(TRANSACTION_getLocation, data, reply, 0);
					// Rethrows an exception that the service reported, before the result is read.
					reply.readException();
					return reply.readInt() != 0 ? Location.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Recycling in finally returns both parcels to the pool even when the call
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
