/*
 * A value type for one search hit, with no setters, that crosses activity boundaries as a Parcel
 * and can also be Java-serialized. Everything goes through the eight-argument constructor; the
 * six-argument one sets displayName to the symbol code and additionalInfo to null. writeToParcel
 * writes the eight strings in constructor order, and the private Parcel constructor reads them
 * back in that same order. The two must therefore change together.
 */
package com.ralvevex.ChartProCommon.Service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One symbol found by a provider search. The search screen returns them as a Parcelable array
 * under "ActivityResult".
 */
public class SearchInfo implements Serializable, Parcelable {

    /**
     * Fixed serialization version, so serialized instances stay readable only while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String symbolCode;
    private String symbolDescription;
    private String stockExchange;
    private String symbolType;
    private String internalId;
    private String dataProvider;
    private String displayName;
    private String additionalInfo;

    public SearchInfo(String symbolCode, String symbolDescription, String stockExchange, String symbolType, String internalId, String dataProvider) {
        // The display name falls back to the code: code "XYZ" is shown as "XYZ" and has no
        // additional info.
        this(symbolCode, symbolDescription, stockExchange, symbolType, internalId, dataProvider, symbolCode, null);
    }

    public SearchInfo(String symbolCode, String symbolDescription, String stockExchange, String symbolType, String internalId, String dataProvider, String displayName, String additionalInfo) {
        this.symbolCode = symbolCode;
        this.symbolDescription = symbolDescription;
        this.stockExchange = stockExchange;
        this.symbolType = symbolType;
        this.internalId = internalId;
        this.dataProvider = dataProvider;
        this.displayName = displayName;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Casts each element back to SearchInfo. A null array gives null, a null element stays null,
     * and an element of another Parcelable type throws ClassCastException.
     */
    public static SearchInfo[] convert(Parcelable[] items) {
        if (items == null) {
            return null;
        }
        SearchInfo[] result = new SearchInfo[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = (SearchInfo) items[i];
        }
        return result;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public String getSymbolDescription() {
        return symbolDescription;
    }

    public String getStockExchange() {
        return stockExchange;
    }

    public String getSymbolType() {
        return symbolType;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getDataProvider() {
        return dataProvider;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

	/* Parcelable interface */

    private SearchInfo(Parcel in) {
        // Reads the strings in exactly the order writeToParcel wrote them; reordering either side
        // silently swaps fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(symbolCode);
        dest.writeString(symbolDescription);
        dest.writeString(stockExchange);
        dest.writeString(symbolType);
        dest.writeString(internalId);
        dest.writeString(dataProvider);
        dest.writeString(displayName);
        dest.writeString(additionalInfo);
    }

    /**
     * Android rebuilds single instances and typed arrays from a Parcel through this CREATOR.
     */
    public static final Parcelable.Creator<SearchInfo> CREATOR = new Parcelable.Creator<SearchInfo>() {
        public SearchInfo createFromParcel(Parcel in) {
            return new SearchInfo(in);
        }

        public SearchInfo[] newArray(int size) {
            return new SearchInfo[size];
        }
    };
}
