/*
 * Holds one catalog product built from a server JSON object and lets it pass between Android
 * components as a Parcelable. The JSON constructor reads the string fields through
 * getStringOrNull, reads the numeric fields with defaults, and builds the nested array of Sample
 * objects. writeToParcel and the private Parcel constructor must keep the same field order so that
 * a round trip restores every field.
 */
package com.raltaria.animator.videocreator.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable
{
    public static final Parcelable.Creator<Product> CREATOR;
    private final String className;
    String id;
    String packageId;
    String vendor;
    String artwork;
    String name;
    String description;
    String shortDescription;
    String version;
    int type;
    private int status;
    Sample[] samples;
    
    static {
        // The Creator calls the package-private byte overload, which only forwards to the private
        // Parcel constructor.
        CREATOR = new Parcelable.Creator<Product>() {
            @Override
            public final Product createFromParcel(final Parcel parcel) {
                return new Product(parcel, (byte)0);
            }
            
            @Override
            public final Product[] newArray(final int n) {
                return new Product[n];
            }
        };
    }
    
    Product(final Parcel parcel, final byte b) {
        this(parcel);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * on one side only shifts every later read.
     */
    private Product(final Parcel parcel) {
        this.className = Product.class.getName();
        this.id = parcel.readString();
        this.packageId = parcel.readString();
        this.vendor = parcel.readString();
        this.artwork = parcel.readString();
        this.name = parcel.readString();
        this.description = parcel.readString();
        this.shortDescription = parcel.readString();
        this.version = parcel.readString();
        this.type = parcel.readInt();
        this.status = parcel.readInt();
        // createTypedArray gives null when a null array was written, so samples may be null after
        // unparcelling.
        this.samples = parcel.createTypedArray(Sample.CREATOR);
    }

    public Product(final JSONObject jsonObject) {
        this.className = Product.class.getName();
        this.id = this.getStringOrNull("id", jsonObject);
        this.packageId = this.getStringOrNull("packageid", jsonObject);
        this.vendor = this.getStringOrNull("vendor", jsonObject);
        this.artwork = this.getStringOrNull("artwork", jsonObject);
        this.name = this.getStringOrNull("name", jsonObject);
        this.description = this.getStringOrNull("desc", jsonObject);
        this.shortDescription = this.getStringOrNull("shortdesc", jsonObject);
        this.version = this.getStringOrNull("version", jsonObject);
        // A missing or non-numeric type or status becomes 0 through optInt.
        this.type = jsonObject.optInt("type");
        this.status = jsonObject.optInt("status");
        // If samples is absent or not an array, the exception is swallowed and samples stays null.
        // If element 2 of 4 is not an object, the loop stops there and slots 2 and 3 stay null.
        try {
            final JSONArray jsonArray = jsonObject.getJSONArray("samples");
            this.samples = new Sample[jsonArray.length()];
            for (int i = 0; i < this.samples.length; ++i) {
                this.samples[i] = new Sample(jsonArray.getJSONObject(i));
            }
        }
        catch (JSONException ex) {}
    }
    
    /**
     * Returns null both for a missing key and when reading the value fails, so callers cannot tell
     * the two apart.
     */
    private String getStringOrNull(final String key, final JSONObject jsonObject) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            }
        }
        catch (JSONException ex) {
            new StringBuilder("failed parsing: ").append(key);
        }
        return null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeString(this.id);
        parcel.writeString(this.packageId);
        parcel.writeString(this.vendor);
        parcel.writeString(this.artwork);
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeString(this.shortDescription);
        parcel.writeString(this.version);
        parcel.writeInt(this.type);
        parcel.writeInt(this.status);
        parcel.writeTypedArray(this.samples, 0);
    }
}
