/*
 * Rebuilds a FavaDiagnosticsEntity from a Parcel. It loops while the data position is below the
 * end value, and the switch value of each header sends it to the first int (1), the string (2) or
 * the second int (3). Anything else goes to the default branch. Slots not present keep 0 or null.
 * The constructor takes the string between the two ints.
 */
package fava.diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.K(parcel);
        String text = null;
        int secondValue = 0;
        int firstValue = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.v(header)) {
                case 1:
                    firstValue = SafeParcelReader.E(parcel, header);
                    break;
                case 2:
                    text = SafeParcelReader.p(parcel, header);
                    break;
                case 3:
                    secondValue = SafeParcelReader.E(parcel, header);
                    break;
                default:
                    SafeParcelReader.J(parcel, header);
                    break;
            }
        }
        SafeParcelReader.u(parcel, end);
        return new FavaDiagnosticsEntity(firstValue, text, secondValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
