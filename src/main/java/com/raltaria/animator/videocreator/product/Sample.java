/*
 * Holds one sample clip of a product, read from a JSON object nested in the product data and
 * passed between components as a Parcelable.
 */
package com.raltaria.animator.videocreator.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class Sample implements Parcelable
{
    public static final Parcelable.Creator<Sample> CREATOR;
    private String id;
    String file;
    String title;
    String meta;
    int duration;
    
    static {
        // The Creator goes through the byte overload, which only forwards to the private Parcel
        // constructor.
        CREATOR = new Parcelable.Creator<Sample>() {
            @Override
            public final Sample createFromParcel(final Parcel parcel) {
                return new Sample(parcel, (byte)0);
            }
            
            @Override
            public final Sample[] newArray(final int n) {
                return new Sample[n];
            }
        };
    }
    
    Sample(Parcel parcel, final byte b) {
        this(parcel);
    }

    public Sample(final JSONObject jsonObject) {
        // optString with a null fallback keeps missing keys as null rather than an empty string,
        // and a missing or non-numeric duration becomes 0.
        this.id = jsonObject.optString("id", null);
        this.file = jsonObject.optString("file", null);
        this.title = jsonObject.optString("title", null);
        this.meta = jsonObject.optString("meta", null);
        this.duration = jsonObject.optInt("duration", 0);
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        // The field order must match the private Parcel constructor exactly, since Parcel values
        // carry no names.
        parcel.writeString(this.id);
        parcel.writeString(this.file);
        parcel.writeString(this.title);
        parcel.writeString(this.meta);
        parcel.writeInt(this.duration);
    }

    private Sample(final Parcel parcel) {
        this.id = parcel.readString();
        this.file = parcel.readString();
        this.title = parcel.readString();
        this.meta = parcel.readString();
        this.duration = parcel.readInt();
    }
}
