/*
 * Rebuilds a SessionDetails from a Parcel with Google Play services' SafeParcelReader. Each field
 * starts at a local default, and the read loop overwrites whichever fields the parcel contains.
 * The collected values are then passed positionally into the SessionDetails constructor, so a
 * parcel lacking some fields still yields an object with defaults in those places. newArray
 * supplies typed arrays for the Parcelable machinery.
 */
package com.oblevex.justin.obscured;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class DetailsParcelCreator implements Parcelable.Creator{
    @Override
    public final Object createFromParcel(Parcel parcel){
        // The loop below keeps reading until the parcel's data position reaches end, which is
        // obtained here before any field is read.
        int end = SafeParcelReader.u(parcel);
        // Defaults used when an id never appears: fields 25 and 26 become empty strings; the other
        // strings, the Boolean and the list stay null; longs and the int are zero; fields 9 and 16
        // default to true and 10 and 18 to false; field 11 is Integer.MIN_VALUE widened to long,
        // -2147483648.
        String stringField25 = "";
        String stringField26 = "";
        String accessToken=null;
        String tokenRefreshToken=null;
        String idToken=null;
        String username=null;
        String userID=null;
        String stringField12=null;
        String platformUrl=null;
        Boolean loggedIn= null;
        ArrayList<String> allowedScopes=null;
        String sessionId=null;
        String stringField27=null;
        long accessTokenTTL=0;
        long refreshTokenTTL=0;
        long tokenIssuedAt=0;
        long firstPartyTokenTTL=0;
        long tokenTTL=0;
        boolean flagField9= true;
        boolean flagField16= true;
        boolean flagField10=false;
        int intField15=0;
        boolean flagField18=false;
        long longField11=Integer.MIN_VALUE;
        // Each header carries the field id; unknown fields are skipped.
        while(parcel.dataPosition()<end) {
            int n = SafeParcelReader.n(parcel);
            // Ids 1, 17 and 20 have no case, so they reach default like any other unknown id; each
            // continue goes straight back to the loop test.
            switch (SafeParcelReader.i(n)) {
                case 2:
                    accessToken = SafeParcelReader.d(parcel, n);
                    continue;
                case 3:
                    tokenRefreshToken = SafeParcelReader.d(parcel, n);
                    continue;
                case 4:
                    idToken = SafeParcelReader.d(parcel, n);
                    continue;
                case 5:
                    username = SafeParcelReader.d(parcel, n);
                    continue;
                case 6:
                    accessTokenTTL = SafeParcelReader.q(parcel, n);
                    continue;
                case 7:
                    refreshTokenTTL = SafeParcelReader.q(parcel, n);
                    continue;
                case 8:
                    userID = SafeParcelReader.d(parcel, n);
                    continue;
                case 9:
                    flagField9 = SafeParcelReader.j(parcel, n);
                    continue;
                case 10:
                    flagField10 = SafeParcelReader.j(parcel, n);
                    continue;
                case 11:
                    longField11 = SafeParcelReader.q(parcel, n);
                    continue;
                case 12:
                    stringField12 = SafeParcelReader.d(parcel, n);
                    continue;
                case 13:
                    firstPartyTokenTTL = SafeParcelReader.q(parcel, n);
                    continue;
                case 14:
                    tokenTTL = SafeParcelReader.q(parcel, n);
                    continue;
                case 15:
                    intField15 = SafeParcelReader.p(parcel, n);
                    continue;
                case 16:
                    flagField16 = SafeParcelReader.j(parcel, n);
                    continue;
                case 18:
                    flagField18 = SafeParcelReader.j(parcel, n);
                    continue;
                case 19:
                    platformUrl = SafeParcelReader.d(parcel, n);
                    continue;
                case 21:
                    // loggedIn is a boxed Boolean, so a parcel without field 21 passes null rather
                    // than false.
                    loggedIn = SafeParcelReader.k(parcel, n);
                    continue;
                case 22:
                    tokenIssuedAt = SafeParcelReader.q(parcel, n);
                    continue;
                case 23:
                    allowedScopes = SafeParcelReader.e(parcel, n);
                    continue;
                case 24:
                    sessionId = SafeParcelReader.d(parcel, n);
                    continue;
                case 25:
                    stringField25 = SafeParcelReader.d(parcel, n);
                    continue;
                case 26:
                    stringField26 = SafeParcelReader.d(parcel, n);
                    continue;
                case 27:
                    stringField27 = SafeParcelReader.d(parcel, n);
                    continue;
                default:
                    SafeParcelReader.t(parcel, n);
                    continue;
            }
        }
        // Called once after the loop, with the same end value, before the object is built.
        SafeParcelReader.h(parcel,end);
        // Arguments are positional and many share a type, so their order must match the
        // SessionDetails constructor exactly; swapping accessTokenTTL and refreshTokenTTL, for
        // instance, would still compile but mix up the values.
        return new SessionDetails(
                accessToken,
                tokenRefreshToken,
                idToken,
                username,
                accessTokenTTL,
                refreshTokenTTL,
                userID,
                flagField9,
                flagField10,
                longField11,
                stringField12,
                firstPartyTokenTTL,
                tokenTTL,
                intField15,
                flagField16,
                flagField18,
                platformUrl,
                loggedIn,
                tokenIssuedAt,
                allowedScopes,
                sessionId,
                stringField25,
                stringField26,
                stringField27
        );
    }

    @Override
    public final Object[] newArray(int size){
        return new SessionDetails[size];
    }
}
