/*
 * Converts a ServiceRequest to and from a Parcel in the SafeParcel layout. writeToParcel writes
 * each field under a fixed numeric id inside one object header. createFromParcel reads headers
 * until the object's end, assigns each known id to a local, skips the rest, and builds a
 * ServiceRequest from the locals. The id numbers on both sides must match, or values land in the
 * wrong fields.
 */
package app.service;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Feature;
import app.safeparcel.SafeParcelReader;
import app.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.api.Scope;

/**
 * Android Parcelable Creator for {@link ServiceRequest}.
 */
public final class ServiceRequestCreator implements Parcelable.Creator {
    static void writeToParcel(ServiceRequest serviceRequest, Parcel parcel, int flags) {
        // headerStart marks where the object begins and is handed back to finishObjectHeader, so
        // every field must be written between those two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, serviceRequest.version);
        SafeParcelWriter.writeInt(parcel, 2, serviceRequest.serviceId);
        SafeParcelWriter.writeInt(parcel, 3, serviceRequest.clientLibraryVersion);
        SafeParcelWriter.writeString(parcel, 4, serviceRequest.callingPackage, false);
        SafeParcelWriter.writeIBinder(parcel, 5, serviceRequest.accountAccessor, false);
        SafeParcelWriter.writeTypedArray(parcel, 6, serviceRequest.scopes, flags, false);
        SafeParcelWriter.writeBundle(parcel, 7, serviceRequest.extraArgs, false);
        SafeParcelWriter.writeParcelable(parcel, 8, serviceRequest.clientRequestedAccount, flags, false);
        SafeParcelWriter.writeTypedArray(parcel, 10, serviceRequest.defaultFeatures, flags, false);
        SafeParcelWriter.writeTypedArray(parcel, 11, serviceRequest.apiFeatures, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 12, serviceRequest.supportsConnectionInfo);
        SafeParcelWriter.writeInt(parcel, 13, serviceRequest.requestId);
        SafeParcelWriter.writeBoolean(parcel, 14, serviceRequest.requestingTelemetryConfiguration);
        // Field 15 is taken from getAttributionTag() rather than read from a field directly.
        SafeParcelWriter.writeString(parcel, 15, serviceRequest.getAttributionTag(), false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The loop stops at the end position returned here, so fields may appear in any order and
        // each known id is read wherever it occurs.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int serviceId = 0;
        int clientLibraryVersion = 0;
        String callingPackage = null;
        IBinder accountAccessor = null;
        // These defaults hold for ids missing from the parcel: scopes and both feature arrays fall
        // back to the ServiceRequest defaults, and extraArgs to a new empty Bundle.
        Scope[] scopes = ServiceRequest.DEFAULT_SCOPES;
        Bundle extraArgs = new Bundle();
        Feature[] defaultFeatures = ServiceRequest.DEFAULT_FEATURES;
        // apiFeatures copies the initial DEFAULT_FEATURES reference; a later id 10 changes only
        // defaultFeatures, not this.
        Feature[] apiFeatures = defaultFeatures;
        Account account = null;
        String attributionTag = null;
        boolean supportsConnectionInfo = false;
        int requestId = 0;
        boolean requestingTelemetryConfiguration = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // The header carries the field id used to pick the case and is passed on to the reader
            // for that field.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    serviceId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    clientLibraryVersion = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    callingPackage = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    accountAccessor = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    scopes = (Scope[]) SafeParcelReader.createTypedArray(parcel, header, Scope.CREATOR);
                    break;
                case 7:
                    extraArgs = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 8:
                    account = (Account) SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                case 10:
                    defaultFeatures = (Feature[]) SafeParcelReader.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 11:
                    apiFeatures = (Feature[]) SafeParcelReader.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 12:
                    supportsConnectionInfo = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 13:
                    requestId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    requestingTelemetryConfiguration = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 15:
                    attributionTag = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unrecognised ids are skipped so the fields after them still decode.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks the read position against end before the request is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order must match the ServiceRequest constructor; account is the value written
        // as clientRequestedAccount under id 8.
        return new ServiceRequest(version, serviceId, clientLibraryVersion, callingPackage, accountAccessor, scopes, extraArgs, account, defaultFeatures, apiFeatures, supportsConnectionInfo, requestId, requestingTelemetryConfiguration, attributionTag);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // Required by Parcelable.Creator for arrays; elements start null.
        return new ServiceRequest[size];
    }
}
