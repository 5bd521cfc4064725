/*
 * Holds one daily trading idea and moves it between Android components as a Parcelable.
 * writeToParcel writes the seven fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The two sequences must stay aligned, so
 * adding, removing or reordering a field means changing both.
 */
package com.valrotia.android.stock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A daily trading idea: the stock it names (common symbol, exchange symbol, ISIN), the trade type and the idea's title and volume. Parcelable, so it can go into an Intent.
 */
public class DtiResult implements Parcelable {
    private String id;
    private String symbolCommon;
    private String exchangeSymbol;
    private String isin;
    /**
     * A char, but parcelled as an int: writeToParcel widens it and the Parcel constructor casts it
     * back. For example, 'B' goes out as 66 and comes back as 'B'.
     */
    private char tradeType;
    private String title;
    private String volume;

    public DtiResult() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSymbolCommon() {
        return symbolCommon;
    }

    public void setSymbolCommon(String symbolCommon) {
        this.symbolCommon = symbolCommon;
    }

    public String getExchangeSymbol() {
        return exchangeSymbol;
    }

    public void setExchangeSymbol(String exchangeSymbol) {
        this.exchangeSymbol = exchangeSymbol;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public char getTradeType() {
        return tradeType;
    }

    public void setTradeType(char tradeType) {
        this.tradeType = tradeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Any read out of step with writeToParcel shifts every later field, putting strings into the
     * wrong members.
     */
    protected DtiResult(Parcel in) {
        id = in.readString();
        symbolCommon = in.readString();
        exchangeSymbol = in.readString();
        isin = in.readString();
        tradeType = (char) in.readInt();
        title = in.readString();
        volume = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(symbolCommon);
        dest.writeString(exchangeSymbol);
        dest.writeString(isin);
        dest.writeInt(tradeType);
        dest.writeString(title);
        dest.writeString(volume);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and an int, with no file descriptors.
        return 0;
    }

    /**
     * The Parcelable mechanism looks up this static field by name to rebuild objects. newArray
     * only allocates an empty typed array of the requested size.
     */
    public static final Creator<DtiResult> CREATOR = new Creator<DtiResult>() {
        @Override
        public DtiResult createFromParcel(Parcel in) {
            return new DtiResult(in);
        }

        @Override
        public DtiResult[] newArray(int size) {
            return new DtiResult[size];
        }
    };
}
