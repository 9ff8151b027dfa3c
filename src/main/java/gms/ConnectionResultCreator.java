/*
 * Rebuilds a ConnectionResult from a parcel in field-header format. The object header gives the
 * end offset, and each field header's id picks whether the version code, status code,
 * PendingIntent or message is read. Unknown ids are skipped, so extra fields do not stop the rest
 * from being read.
 */
package gms;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * An adapter that implements the Parcelable interface for {@link ConnectionResult}.
 */
public final class ConnectionResultCreator implements Parcelable.Creator {

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        int code = 0;
        PendingIntent pendingIntent = null;
        String message = null;
        // Fields may come in any order or be missing, and missing ones keep the 0 or null defaults
        // set above.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                code = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                message = SafeParcelReader.createString(parcel, header);
            }
        }
        // Throws if reading did not stop exactly at the end offset taken from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionResult(versionCode, code, pendingIntent, message);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }
}
