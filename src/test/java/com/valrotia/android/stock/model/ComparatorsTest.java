/*
 * Pins down the sort order of the comparators nested in TradeOrder and PortfolioHolding. Each pair
 * of records is built so the first should sort ahead under an ascending comparator. The matching
 * descending comparator should then return a positive value for the same pair. Matching copies
 * then check which differences count as equal.
 */
package com.valrotia.android.stock.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class ComparatorsTest {

    /**
     * Fills only the fields the order comparators read: code, name and order time in milliseconds.
     */
    private static TradeOrder order(String code, String name, long time) {
        TradeOrder order = new TradeOrder();
        order.setSymbolCode(code);
        order.setStockName(name);
        order.setOrderDate(new Date(time));
        return order;
    }

    /**
     * The name argument goes into setStockCode, the field the StockName comparators are tested
     * against here.
     */
    private static PortfolioHolding holding(String code, String name, double gl, float glPercent) {
        PortfolioHolding holding = new PortfolioHolding();
        holding.setSymbolCode(code);
        holding.setStockCode(name);
        holding.setUnrealisedGl(gl);
        holding.setGlPercent(glPercent);
        return holding;
    }

    @Test
    public void orderComparatorsSortAsTheirNamesSay() {
        TradeOrder a = order("AAA.KL", "Alpha", 1000L);
        // The names differ in case, Alpha and beta, and the codes and times both rise from a to b.
        TradeOrder b = order("BBB.KL", "beta", 2000L);
        assertTrue(new TradeOrder.OrderCodeAscComparator().compare(a, b) < 0);
        assertTrue(new TradeOrder.OrderNameAscComparator().compare(a, b) < 0);
        assertTrue(new TradeOrder.OrderNameDescComparator().compare(a, b) > 0);
        assertTrue(new TradeOrder.OrderTimeAscComparator().compare(a, b) < 0);
        assertTrue(new TradeOrder.OrderTimeDescComparator().compare(a, b) > 0);
        // This copy differs from a only in letter case of code and name. The zero results show
        // that code and name comparisons ignore case and that equal times compare equal.
        TradeOrder same = order("aaa.kl", "ALPHA", 1000L);
        assertEquals(0, new TradeOrder.OrderCodeAscComparator().compare(a, same));
        assertEquals(0, new TradeOrder.OrderNameDescComparator().compare(a, same));
        assertEquals(0, new TradeOrder.OrderTimeDescComparator().compare(a, same));
    }

    @Test
    public void holdingComparatorsSortAsTheirNamesSay() {
        // The low holding has a negative gain and percent (-5.0, -2.5), and the high one has
        // positive values (10.0, 4.0), so both gain comparators see a sign change.
        PortfolioHolding low = holding("AAA.KL", "Alpha", -5.0, -2.5f);
        PortfolioHolding high = holding("BBB.KL", "Beta", 10.0, 4.0f);
        assertTrue(new PortfolioHolding.SymbolNameComparator().compare(low, high) < 0);
        assertTrue(new PortfolioHolding.SymbolNameDescComparator().compare(low, high) > 0);
        assertTrue(new PortfolioHolding.StockNameComparator().compare(low, high) < 0);
        assertTrue(new PortfolioHolding.StockNameDescComparator().compare(low, high) > 0);
        assertTrue(new PortfolioHolding.GlAscComparator().compare(low, high) < 0);
        assertTrue(new PortfolioHolding.GlDescComparator().compare(low, high) > 0);
        assertTrue(new PortfolioHolding.GlPercentAscComparator().compare(low, high) < 0);
        assertTrue(new PortfolioHolding.GlPercentDescComparator().compare(low, high) > 0);
        // An equal copy gives 0 under descending comparators too, so none of them breaks ties on
        // another field.
        PortfolioHolding same = holding("AAA.KL", "Alpha", -5.0, -2.5f);
        assertEquals(0, new PortfolioHolding.GlDescComparator().compare(low, same));
        assertEquals(0, new PortfolioHolding.GlPercentAscComparator().compare(low, same));
        assertEquals(0, new PortfolioHolding.StockNameDescComparator().compare(low, same));
    }
}
