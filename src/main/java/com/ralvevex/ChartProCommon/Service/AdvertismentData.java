/*
 * Holds one advertisement (an int id, a link string and an optional image) and converts it between
 * three forms. The first is a JSON object whose image is Base64 PNG bytes. The second is an
 * Android Parcel whose image is a length followed by PNG bytes. The third is an Object array row.
 * toObject and createFromObject mirror each other on the keys "id", "url" and "bitmap".
 * writeToParcel and the private Parcel constructor, reached through CREATOR, must read fields in
 * the order they were written. A missing image becomes an absent key or a zero length.
 */
package com.ralvevex.ChartProCommon.Service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertismentData implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private static final String ID_KEY = "id";
    private static final String URL_KEY = "url";
    private static final String BITMAP_KEY = "bitmap";

    /**
     * May be null, and both writers then leave the image out.
     */
    private Bitmap _bitmap;
    private int _id;
    private String _url;

    public AdvertismentData(int id, String url, Bitmap bitmap) {
        _id = id;
        _url = url;
        _bitmap = bitmap;
    }

    /**
     * Throws JSONException when "id" or "url" is missing; "bitmap" is optional and a missing one
     * gives a null bitmap.
     */
    public static AdvertismentData createFromObject(JSONObject object) throws JSONException {
        int id = object.getInt(ID_KEY);
        String url = object.getString(URL_KEY);
        Bitmap bitmap = null;

        if (object.has(BITMAP_KEY)) {
            bitmap = getImageFromBytes(Base64.decode(object.getString(BITMAP_KEY), Base64.DEFAULT));
        }

        return new AdvertismentData(id, url, bitmap);
    }

	/* Parcelable interface */

    private AdvertismentData(Parcel in) {
        _id = in.readInt();
        _url = in.readString();
        // A length of 0 means no image, matching the 0 that writeToParcel writes for a null
        // bitmap, so the byte array is read only when one was written.
        int imageLength = in.readInt();
        if (imageLength > 0) {
            byte[] imageBytes = new byte[imageLength];
            in.readByteArray(imageBytes);
            _bitmap = getImageFromBytes(imageBytes);
        }
    }

    /**
     * Index 0 is parsed as the int id, 1 is the url and 2 is a Base64 image; with fewer than three
     * entries only the id is set and url and bitmap stay null.
     */
    public AdvertismentData(Object[] data) {
        _id = Integer.parseInt(data[0].toString());
        if (data.length > 2) {
            _url = data[1].toString();
            _bitmap = getImageFromBytes(Base64.decode(data[2].toString(), Base64.DEFAULT));
        }
    }

    /**
     * Re-encodes the bitmap as PNG on each call, so JSON and Parcel output always carry PNG bytes;
     * PNG is lossless, so the quality argument has no effect.
     */
    private byte[] getImageBytes() {
        if (_bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        _bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so unreadable image
     * data yields a null bitmap rather than an exception.
     */
    private static Bitmap getImageFromBytes(byte[] imageBytes) {
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public int getId() {
        return _id;
    }

    public String getUrl() {
        return _url;
    }

    public JSONObject toObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ID_KEY, _id);
        object.put(URL_KEY, _url);
        byte[] imageBytes = getImageBytes();
        if (imageBytes != null) {
            object.put(BITMAP_KEY, Base64.encodeToString(imageBytes, Base64.DEFAULT));
        }
        return object;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order id, url, length, bytes must stay identical to the reads in the Parcel
        // constructor.
        out.writeInt(_id);
        out.writeString(_url);
        byte[] imageBytes = getImageBytes();
        if (imageBytes != null) {
            out.writeInt(imageBytes.length);
            out.writeByteArray(imageBytes);
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<AdvertismentData> CREATOR = new Parcelable.Creator<AdvertismentData>() {

        public AdvertismentData createFromParcel(Parcel in) {
            return new AdvertismentData(in);
        }

        public AdvertismentData[] newArray(int size) {
            return new AdvertismentData[size];
        }
    };
}
