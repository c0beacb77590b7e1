/*
 * Rebuilds a ResultWrapper from a Parcel through SafeParcelReader, reading an int under id 1 and,
 * through StatusPayload's own CREATOR, a payload under id 2.
 */
package com.oblevex.justin.obscured;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator{
    @Override
    public final Object createFromParcel(Parcel parcel){
        int end = SafeParcelReader.u(parcel);
        int intField1=0;
        // If an id is absent the wrapper gets 0 or null; other ids reach default, and a repeated
        // id keeps the last value read.
        StatusPayload statusPayload = null;
        while(parcel.dataPosition()<end){
            int n = SafeParcelReader.n(parcel);
            switch(SafeParcelReader.i(n)){
                case 2:
                    statusPayload = SafeParcelReader.c(parcel,n,StatusPayload.CREATOR);
                    continue;
                case 1:
                    intField1 = SafeParcelReader.p(parcel,n);
                    continue;
                default:
                    SafeParcelReader.t(parcel,n);
                    continue;
            }
        }
        SafeParcelReader.h(parcel,end);
        return new ResultWrapper(intField1,statusPayload);
    }

    @Override
    public final Object[] newArray(int size){
        return new ResultWrapper [size];
    }
}
