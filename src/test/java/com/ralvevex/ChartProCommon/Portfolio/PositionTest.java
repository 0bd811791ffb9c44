/*
 * Checks Position against hand-worked figures. Each test builds a position from dated
 * PortfolioTransaction entries and adds more with addTransaction. It then reads average cost,
 * volume, cost basis, value and profit at a quote made by last.
 */
package com.ralvevex.ChartProCommon.Portfolio;

import static org.junit.Assert.assertEquals;

import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The position arithmetic the portfolio tab shows: average cost, cost basis, market value and gain. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    private static final String GOOG = "Yahoo:NASDAQ:GOOG";

    /**
     * A negative quantity sells; days count from the epoch, and the L keeps day * 86400000 in long
     * arithmetic.
     */
    private static PortfolioTransaction t(double price, double quantity, double fee, double percentFee, int day) {
        return new PortfolioTransaction(price, quantity, fee, percentFee, new Date(day * 86400000L), GOOG);
    }

    private static SymbolQuote last(String price) {
        return new SymbolQuote(GOOG, price, "0", "0");
    }

    @Test
    public void averageCostAndGainAfterBuysASaleADividendAndASplit() {
        // Average cost 6 is (10 × 5 + 10 × 7) / 20 without fees, while the cost basis checked
        // below is 51 + 70.7, the second fee being 1 % of 70.
        Position p = new Position(GOOG, List.of(t(5, 10, 1, 0, 1), t(7, 10, 0, 1, 2)));
        assertEquals("6", p.formatAverageCost(2));
        p.addTransaction(t(8, -5, 1, 0, 3)); // sale: 40 less its fee is realised, the average cost stays
        p.addTransaction(t(15, 0, 0, 0, 4)); // dividend of 15
        assertEquals("6", p.formatAverageCost(2));
        assertEquals(15, p.getVolume(), 0);
        assertEquals(51 + 70.7, p.getInitialMoney(), 1e-9);
        assertEquals(135, p.getAmount(last("9")), 1e-9);
        // Profit 67.3 is the 135 held at 9 less the 121.7 basis, plus the 39 realised and the 15
        // dividend.
        assertEquals(135 - 121.7 + 39 + 15, p.getProfit(last("9")), 1e-9);

        p.applySplit(2);
        assertEquals("3", p.formatAverageCost(2));
        assertEquals(30, p.getVolume(), 0);
        // After the split, 30 shares at the halved price 4.5 are still worth 135, so the profit
        // stays 67.3.
        assertEquals(135 - 121.7 + 39 + 15, p.getProfit(last("4.5")), 1e-9);
    }

    @Test
    public void aShortPositionGainsWhenThePriceFalls() {
        Position p = new Position(GOOG, List.of(t(10, -10, 0, 0, 1)));
        p.addTransaction(t(8, 4, 0, 0, 2)); // covering 4 at 8 realises 8
        assertEquals(-6, p.getVolume(), 0);
        assertEquals("10", p.formatAverageCost(2));
        // 14 is the 8 realised on covering 4 plus 6 × (10 − 9) on the shares still short; against
        // the 100 the short opened with, that is 14 percent.
        assertEquals(14, p.getProfit(last("9")), 1e-9);
        assertEquals(14, p.getGainPercent(last("9")), 1e-9);
    }

    @Test
    public void aBackDatedTransactionCountsInDateOrderAsAfterAReload() throws Exception {
        Position p = new Position(GOOG, List.of(t(5, 10, 0, 0, 2)));
        // The sale dated day 1 is added after the day-2 buy, and the position rebuilt from toJson
        // must give the same results.
        p.addTransaction(t(6, -4, 0, 0, 1));
        Position reloaded = new Position(p.toJson());
        assertEquals(reloaded.formatAverageCost(2), p.formatAverageCost(2));
        assertEquals(reloaded.getGainPercent(last("5")), p.getGainPercent(last("5")), 1e-9);
    }
}
