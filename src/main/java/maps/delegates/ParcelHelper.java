/*
 * Static parcel write and read helpers for the delegate proxies; the class cannot be instantiated.
 */
package maps.delegates;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers for the delegate proxies: a parcelable goes as a presence flag followed by its
 * fields, an interface as its binder, a boolean as an int.
 */
final class ParcelHelper
{
    private ParcelHelper()
    {
    }

    static void writeParcelable(Parcel parcel, Parcelable value)
    {
        if (value == null)
        {
            // A 0 flag alone stands for null, so the reader must check the flag before reading any
            // fields.
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }

    static void writeStrongInterface(Parcel parcel, IInterface value)
    {
        // A null interface is written as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    static boolean readBoolean(Parcel parcel)
    {
        // Any non-zero int reads as true.
        return parcel.readInt() != 0;
    }
}
