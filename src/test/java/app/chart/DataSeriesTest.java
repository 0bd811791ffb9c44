/*
 * Checks how AutoRefreshLoader places bars by timeframe. Most tests build a loader with auto
 * refresh off, give it a history reply through onHistory, feed it single bars or ticks, and then
 * read a copy of getAll. One test instead loads real ranges through AppRun's market-data server
 * and waits for the listener. Each test builds its own loaders, and every date is built in the
 * JVM's default time zone.
 */
package app.chart;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.MarketDataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bars placed by timeframe in the series a chart draws: daily bars into weeks and months, intraday slots, forecasts. */
@RunWith(RobolectricTestRunner.class)
public class DataSeriesTest {

    /**
     * Month is 1-based here and shifted to Calendar's 0-based field. clear() zeroes seconds and
     * milliseconds, so day(2026, 12, 16, 10, 0) is exactly 10:00:00.000 and compares equal to a
     * series time cut to that slot.
     */
    private static Date day(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    /**
     * Takes the time first but passes it last, after a fixed volume of 1000, in the order the
     * PriceBar constructor expects.
     */
    private static PriceBar bar(Date time, double open, double high, double low, double close) {
        return new PriceBar(open, high, low, close, 1000, time);
    }

    /** A series as FinancialChart builds it, loaded with a history reply; auto refresh is off. */
    private static AutoRefreshLoader series(Timeframe period, PriceBar... history) {
        AutoRefreshLoader series = new AutoRefreshLoader(ServiceRequestQueue.getInstance(), false);
        // No listener and a null last argument, so nothing is notified while the test feeds bars.
        series.configure(new SymbolDetails("TEST", "NONE", null, "none"), period, false, null, null);
        series.onHistory(0, history);
        return series;
    }

    /**
     * The ArrayList copy fixes a snapshot, so bars fed to the series later do not change a list
     * already being asserted on.
     */
    private static List<PriceBar> bars(DataSeries series) {
        return new ArrayList<PriceBar>(series.getAll());
    }

    /** Loads six months of IBM from the stand-in the way FinancialChart asks for a range. */
    private static AutoRefreshLoader load(Timeframe period) throws InterruptedException {
        // Filled by onDataReady from the loader's callback, so the test can poll it until the load
        // finishes.
        final List<DataSeries> ready = new ArrayList<>();
        AutoRefreshLoader series = new AutoRefreshLoader(ServiceRequestQueue.getInstance(), false);
        series.configure(new SymbolDetails("IBM", "NYSE", null, "Yahoo"), period, false, new SeriesListener() {
            public void onCountChanged(int barCount) { }
            public void onDataReady(DataSeries s) { ready.add(s); }
            public void onBarChanged(DataSeries s, PriceBar bar, boolean created) { }
        }, null);
        Date to = new Date();
        // Asking whether the loader holds the last six months up to now is the only request made;
        // the test relies on this call starting the load.
        series.containsRange(TimeframeUtil.addPeriods(to, Timeframe.Monthly, -6), to);
        // Gives up after 20000 and fails the test if no data arrived by then.
        assertTrue(AppRun.waitFor(() -> !ready.isEmpty(), 20000));
        return series;
    }

    @Test
    public void weeklyChartLoadsFromProviderAndFoldsTheDayIntoItsWeek() throws Exception {
        MarketDataServer server = AppRun.startServer();
        try {
            // The daily series is loaded first so its newest day can be compared with the last
            // weekly bar.
            List<PriceBar> days = bars(load(Timeframe.Daily));
            final AutoRefreshLoader weekly = load(Timeframe.Weekly);
            final PriceBar lastDay = days.get(days.size() - 1);
            // The refresh after the load brings the day's bar, which is folded into its week.
            assertTrue(AppRun.waitFor(() -> {
                List<PriceBar> w = bars(weekly);
                return w.get(w.size() - 1).close == lastDay.close;
            }, 20000));

            List<PriceBar> weeks = bars(weekly);
            // Six months hold about 26 weeks, so more than 20 bars shows the range was filled.
            assertTrue(weeks.size() > 20);
            Calendar c = Calendar.getInstance();
            for (int i = 0; i < weeks.size(); i++) {
                c.setTime(weeks.get(i).time);
                assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
                // Math.round on the day count absorbs a daylight-saving hour: 7 × 86400000 −
                // 3600000 ms is 6.96 days, which rounds to 7. The check also proves no week is
                // missing.
                if (i > 0) assertEquals(7, Math.round((weeks.get(i).time.getTime() - weeks.get(i - 1).time.getTime()) / 86400000.0));
            }
            PriceBar last = weeks.get(weeks.size() - 1);
            assertEquals(TimeframeUtil.truncateToPeriod(lastDay.time, Timeframe.Weekly), last.time);
            // The week's range must enclose the folded day's close.
            assertTrue(last.high >= lastDay.close && last.low <= lastDay.close);
        } finally {
            server.stop();
        }
    }

    @Test
    public void dailyBarsExtendTheirWeekAndStartTheNext() {
        // 30 Nov 2026 is a Monday, so this single bar opens its week.
        AutoRefreshLoader weekly = series(Timeframe.Weekly, bar(day(2026, 11, 30, 0, 0), 10, 12, 9, 11));

        // Wednesday 2 Dec falls in the same week and is merged. The open stays 10, the high
        // becomes max(12, 15) = 15, the low min(9, 8) = 8, and the close takes the day's 14.
        weekly.onDailyInfo(1, bar(day(2026, 12, 2, 0, 0), 11, 15, 8, 14));
        List<PriceBar> bars = bars(weekly);
        assertEquals(1, bars.size());
        PriceBar week = bars.get(0);
        assertEquals(day(2026, 11, 30, 0, 0), week.time);
        assertEquals(10, week.open, 0);
        assertEquals(15, week.high, 0);
        assertEquals(8, week.low, 0);
        assertEquals(14, week.close, 0);

        // The Monday after starts a partial week of its own.
        weekly.onDailyInfo(2, bar(day(2026, 12, 7, 0, 0), 14, 16, 13, 15));
        bars = bars(weekly);
        assertEquals(2, bars.size());
        assertEquals(day(2026, 12, 7, 0, 0), bars.get(1).time);
        assertEquals(14, bars.get(1).open, 0);
        // The finished week keeps its close of 14, untouched by the new week.
        assertEquals(14, bars.get(0).close, 0);
    }

    @Test
    public void historyIsPlacedOnPeriodStartsAndKeepsItsGaps() {
        // Bars from 15 Jan, 27 Feb and 1 Apr are moved to the first day of their months.
        AutoRefreshLoader monthly = series(Timeframe.Monthly,
                bar(day(2026, 1, 15, 0, 0), 1, 2, 1, 2),
                bar(day(2026, 2, 27, 0, 0), 2, 3, 2, 3),
                bar(day(2026, 4, 1, 0, 0), 3, 4, 3, 4));
        List<PriceBar> bars = bars(monthly);
        // Three bars, not four, so no filler bar is made for the missing March.
        assertEquals(3, bars.size());
        assertEquals(day(2026, 1, 1, 0, 0), bars.get(0).time);
        assertEquals(day(2026, 2, 1, 0, 0), bars.get(1).time);
        assertEquals(day(2026, 4, 1, 0, 0), bars.get(2).time);

        // A bar at 10:07 lands in the quarter-hour slot that starts at 10:00.
        AutoRefreshLoader quarterHours = series(Timeframe.Intraday15Minutes, bar(day(2026, 12, 16, 10, 7), 5, 6, 4, 5));
        assertEquals(day(2026, 12, 16, 10, 0), bars(quarterHours).get(0).time);
        // The day's bar, a longer period, widens the last slot without moving it.
        quarterHours.onDailyInfo(1, bar(day(2026, 12, 16, 0, 0), 3, 9, 1, 7));
        PriceBar slot = bars(quarterHours).get(0);
        assertEquals(day(2026, 12, 16, 10, 0), slot.time);
        assertEquals(5, slot.open, 0);
        assertEquals(7, slot.close, 0);
        // The high becomes 7, the day's close, not the day's high of 9. The slot keeps its open of
        // 5 and takes close 7.
        assertEquals(7, slot.high, 0);
    }

    @Test
    public void emptyHistoryAndForecastPlaceholders() {
        AutoRefreshLoader empty = series(Timeframe.Daily);
        // History with no bars leaves a count of 0 and is not an error.
        assertEquals(0, empty.getCount());
        // A daily bar at 15:30 is cut to midnight of its day, even as the first bar of an empty
        // series.
        empty.onDailyInfo(1, bar(day(2026, 12, 16, 15, 30), 1, 2, 1, 2));
        assertEquals(day(2026, 12, 16, 0, 0), bars(empty).get(0).time);

        AutoRefreshLoader weekly = new AutoRefreshLoader(ServiceRequestQueue.getInstance(), false);
        // The forecast count is set before configure and the history reply, the order this test
        // uses.
        weekly.setFutureCount(2);
        weekly.configure(new SymbolDetails("TEST", "NONE", null, "none"), Timeframe.Weekly, false, null, null);
        weekly.onHistory(0, new PriceBar[] { bar(day(2026, 11, 30, 0, 0), 1, 2, 1, 2) });
        List<PriceBar> bars = bars(weekly);
        // One real week plus two empty placeholders follow it, at 7 Dec and 14 Dec, each one week
        // apart.
        assertEquals(3, bars.size());
        assertTrue(bars.get(1).empty && bars.get(2).empty);
        assertEquals(day(2026, 12, 7, 0, 0), bars.get(1).time);
        assertEquals(day(2026, 12, 14, 0, 0), bars.get(2).time);

        // A real bar of the next week takes the place of its placeholder.
        weekly.onDailyInfo(1, bar(day(2026, 12, 8, 0, 0), 2, 3, 2, 3));
        bars = bars(weekly);
        assertEquals(day(2026, 12, 7, 0, 0), bars.get(1).time);
        assertTrue(!bars.get(1).empty);
        assertEquals(3, bars.get(1).close, 0);
    }

    @Test
    public void aTickOfTheNextDayTakesThePlaceOfItsForecastBar() {
        AutoRefreshLoader daily = new AutoRefreshLoader(ServiceRequestQueue.getInstance(), false);
        daily.setFutureCount(2);
        daily.configure(new SymbolDetails("TEST", "NONE", null, "none"), Timeframe.Daily, false, null, null);
        daily.onHistory(0, new PriceBar[] { bar(day(2026, 12, 15, 0, 0), 1, 2, 1, 2) });

        // A tick at 10:30 on 16 Dec lands in that day's placeholder, and its price of 3 becomes
        // the close.
        daily.onTick(3, 10, day(2026, 12, 16, 10, 30));
        List<PriceBar> bars = bars(daily);
        // The count stays 3 because filling a placeholder does not append a new one after 17 Dec.
        assertEquals(3, bars.size());
        assertEquals(day(2026, 12, 16, 0, 0), bars.get(1).time);
        assertTrue(!bars.get(1).empty);
        assertEquals(3, bars.get(1).close, 0);
        assertEquals(day(2026, 12, 17, 0, 0), bars.get(2).time);
        assertTrue(bars.get(2).empty);
    }
}
