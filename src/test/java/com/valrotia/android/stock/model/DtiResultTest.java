package com.valrotia.android.stock.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtiResultTest {

    @Test
    public void survivesAParcelRoundTrip() {
        DtiResult result = new DtiResult();
        result.setId("7");
        result.setSymbolCommon("ABC");
        result.setExchangeSymbol("MYX");
        result.setIsin("MYL0001");
        result.setTradeType('B');
        result.setTitle("ABC breakout");
        result.setVolume("1200");
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DtiResult copy = DtiResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("7", copy.getId());
        assertEquals("ABC", copy.getSymbolCommon());
        assertEquals("MYX", copy.getExchangeSymbol());
        assertEquals("MYL0001", copy.getIsin());
        assertEquals('B', copy.getTradeType());
        assertEquals("ABC breakout", copy.getTitle());
        assertEquals("1200", copy.getVolume());
    }
}
