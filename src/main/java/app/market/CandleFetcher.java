/*
 * Fetches a required number of recent bars from any MarketService by asking for a time window that
 * grows until enough bars come back. The window ends one period after the start of the current
 * period and reaches back a scaled number of periods; surplus bars are trimmed from the front of
 * the array.
 */
package app.market;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import app.chart.Timeframe;
import app.chart.TimeframeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public abstract class CandleFetcher {
    /**
     * Uses a scale of 1.5 periods per requested bar.
     */
    public static Result fetchCandles(SymbolDetails symbol, int count,
                                      Timeframe interval, boolean cachedOnly, MarketService service) {
        return fetchCandlesScaled(symbol, count, interval, cachedOnly, service, 1.5f);
    }

    public static Result fetchCandlesScaled(SymbolDetails symbol, int count,
                                      Timeframe interval, boolean cachedOnly, MarketService service,
                                            float intervalScale) {
        Result result = null;
        Date now = new Date();
        int scaleRetryCount = count;
        Date startTime = TimeframeUtil.truncateToPeriod(now, interval);
        Date endTime = TimeframeUtil.addPeriods(startTime, interval, 1);

        boolean done = false;
        // Here we scale the range to fetch in intervals at a time.
        // The loop executes multiple times (at most five) if too few bars are returned.
        for (int tryCount = 0; !done && tryCount < 5; ++tryCount) {
            // The window starts scaleRetryCount times intervalScale periods before the current
            // period's start, e.g. count 100 and scale 1.5 reach 150 periods back.
            result = service.getCandles(symbol,
                    TimeframeUtil.addPeriods(startTime, interval, (int) (-scaleRetryCount * intervalScale)),
                    endTime,
                    interval, cachedOnly);
            if (result != null && !result.isError()) {
                ArrayList raw = new ArrayList(Arrays.asList((Object[]) result.getValue()));
                if (raw.size() >= count) {
                    while (raw.size() > count) {
                        raw.remove(0);
                    }
                    result = new Result(raw.toArray(new PriceBar[raw.size()]));
                    done = true;
                } else {
                    // Grows the count by half, rounded up: 100 becomes 150, so the next window
                    // reaches 225 periods back. If five tries still fall short, the last short
                    // result is returned untrimmed.
                    scaleRetryCount = (int) Math.ceil(scaleRetryCount * 1.5);
                }
            } else {
                // A null or error result ends the loop and is returned as it is.
                done = true;
            }
        }

        return result;
    }
}
