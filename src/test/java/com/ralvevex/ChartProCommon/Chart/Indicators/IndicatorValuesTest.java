package com.ralvevex.ChartProCommon.Chart.Indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import app.chart.AutoRefreshLoader;
import app.chart.SeriesSpec;
import app.chart.Timeframe;

/**
 * Indicators made from their catalogue configs as IndicatorBase.createIndicator makes them, fed by the chart's
 * data series, against values worked out by hand (N = null: no value at that bar).
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorValuesTest {
    private static final Double N = null;
    /** Daily bars from 28 January 2025: open, high, low, close, volume. Bars 4-7 fall in February. */
    private static final double[][] BARS = {
            {10, 13, 9, 10, 100}, {10, 12, 9.5, 11, 200}, {11, 12, 10, 12, 150}, {12, 12.5, 11, 12, 120},
            {12, 13, 11.5, 11.5, 180}, {11.5, 12, 10.5, 11, 160}, {11, 11.5, 9.5, 10, 140}, {10, 11, 9, 10.5, 130}};
    /** Three flat bars, as of a quiet instrument, before the price moves. */
    private static final double[][] FLAT_START = {
            {10, 10, 10, 10, 50}, {10, 10, 10, 10, 50}, {10, 10, 10, 10, 50},
            {10, 11, 9.5, 10.5, 100}, {10.5, 12, 10, 11.5, 200}, {11.5, 12, 11, 11, 150}};

    @Test
    public void everyCatalogueIndicatorComputesAndFollowsATick() throws Exception {
        double[][] rows = new double[120][];
        double close = 50;
        for (int i = 0; i < rows.length; i++) {
            double open = close + Math.sin(i * 1.3) * 0.8;
            close += Math.sin(i * 0.7) * 2 + Math.cos(i * 0.23) * 1.5;
            rows[i] = new double[]{open, Math.max(open, close) + 0.5 + i % 3 * 0.3, Math.min(open, close) - 0.4 - i % 4 * 0.2,
                    close, 1000 + i * 37 % 500};
        }
        for (IndicatorConfig config : IndicatorConfigRegistry.getInstance().getAllConfigs()) {
            IndicatorBase ticked = IndicatorBase.createIndicator(config);
            AutoRefreshLoader loader = load(rows, ticked);
            assertTrue(config.getRootName(), ticked.isValid());
            SymbolQuote quote = new SymbolQuote("X", "X", "X", "USD");
            Calendar time = day(rows.length - 1);
            time.set(Calendar.HOUR_OF_DAY, 15);
            quote.update(Double.NaN, Double.NaN, Double.NaN, close + 1.7, 70, Double.NaN, Double.NaN, time.getTime());
            loader.onQuotes(new SymbolQuote[]{quote});

            // The curves updated by the tick are those of a full calculation over the updated bars.
            double[][] updated = new double[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                PriceBar p = (PriceBar) loader.getAll().get(i);
                updated[i] = new double[]{p.open, p.high, p.low, p.close, p.volume};
            }
            assertEquals(close + 1.7, updated[rows.length - 1][3], 0);
            IndicatorBase full = run(config, updated);
            assertTrue(config.getRootName(), ticked.isValid());
            for (int k = 0; k < full.getCurves().size(); k++) {
                List<PriceBar> expected = full.getCurves().get(k).points, actual = ticked.getCurves().get(k).points;
                assertEquals(expected.size(), actual.size());
                for (int i = 0; i < expected.size(); i++) {
                    String at = config.getRootName() + " curve " + k + " bar " + i;
                    assertEquals(at, expected.get(i).empty, actual.get(i).empty);
                    if (!expected.get(i).empty) assertEquals(at, expected.get(i).close, actual.get(i).close, 1e-9);
                }
            }
        }
    }

    @Test
    public void movingAverages() {
        // SMMA(3): SMA 11 at bar 2, then (previous * 2 + close) / 3.
        assertCurve(run(config(SMMAIndicator.class, 3), BARS), "SMMA", N, N, 11.0, 11.3333, 11.3889, 11.2593, 10.8395, 10.7263);
        // MACD(2,3,2): EMA2 (seeded SMA2 at bar 1) - EMA3 (seeded SMA3 at bar 2); bar 2: 11.5 - 11. Signal: SMA2 of it.
        IndicatorBase macd = run(config(MACDIndicator.class, 2, 3, 2), BARS);
        assertCurve(macd, "MACD", N, N, 0.5, 0.3333, 0.1111, -0.0463, -0.2238, -0.0954);
        assertCurve(macd, "SIG", N, N, N, 0.4167, 0.2222, 0.0324, -0.1350, -0.1596);
    }

    @Test
    public void oscillators() {
        // CCI(3): (TP - SMA(TP)) / (0.015 * mean |TP - SMA(TP)|); bar 4: TP 11.3333, 11.8333, 12 -> 71.43.
        assertCurve(run(config(CCIIndicator.class, 3), BARS), "CCI", N, N, N, N, 71.4286, -100.0, -100.0, -63.6364);
        // Mass index(2, EMA 2): sum of two ratios EMA(H-L) / EMA(EMA(H-L)); bar 3: 2.4167/2.8333 + 1.8056/2.1481.
        assertCurve(run(config(MIIndicator.class, 2, 2), BARS), "MI", N, N, N, 1.6935, 1.7384, 1.8464, 1.9913, 2.0745);
    }

    @Test
    public void bandsAndChannels() {
        // BB(3, 2): SMA +- 2 population deviations; bar 4: closes 12, 12, 11.5 -> 11.8333 +- 0.4714.
        IndicatorBase bb = run(config(BollingerBandsIndicator.class, 3, 2.0), BARS);
        assertCurve(bb, "BBH", N, N, N, N, 12.3047, 12.3165, 12.0806, 11.3165);
        assertCurve(bb, "BBL", N, N, N, N, 11.3619, 10.6835, 9.5861, 9.6835);
        // Donchian(3): highest high and lowest low of three bars.
        IndicatorBase dc = run(config(DCIndicator.class, 3), BARS);
        assertCurve(dc, "DC+", N, N, 13.0, 12.5, 13.0, 13.0, 13.0, 12.0);
        assertCurve(dc, "DC-MID", N, N, 11.0, 11.0, 11.5, 11.75, 11.25, 10.5);
    }

    @Test
    public void volume() {
        // CMF(3): sum of ((C-L)-(H-C))/(H-L)*V over sum of V; bar 2: (-50 + 40 + 150) / 450.
        assertCurve(run(config(CMFIndicator.class, 3), BARS), "CMF", N, N, 0.3111, 0.4894, 0.0222, -0.4203, -0.6319, -0.1357);
        // WAD: up close adds (C - min(L, prev C)) * V, down close (C - max(H, prev C)) * V, unchanged close (bar 3) nothing.
        assertCurve(run(config(WADIndicator.class), BARS), "WAD", N, 300.0, 600.0, 600.0, 330.0, 170.0, -40.0, 155.0);
    }

    @Test
    public void billWilliams() {
        // Alligator: SMMA of the median price, jaw 3 shifted 2, teeth 2 shifted 1, lips 1 shifted 1.
        IndicatorBase alligator = run(config(AlligatorIndicator.class, 3, 2, null, 2, 1, null, 1, 1), BARS);
        assertCurve(alligator, "Jaw", N, N, N, N, 10.9167, 11.1944, 11.5463, 11.4475);
        assertCurve(alligator, "Teeth", N, N, 10.875, 10.9375, 11.3438, 11.7969, 11.5234, 11.0117);
        // Awesome oscillator(2,3): SMA2 - SMA3 of the median price.
        assertCurve(run(config(AwesomeOscillatorIndicator.class, 2, 3), BARS), "AO", N, N, -0.0417, 0.2083, 0.3333, 0.0, -0.4583, -0.3333);
    }

    @Test
    public void pivotsComeFromTheWholePreviousMonth() {
        // January: high 13 and low 9 on its first bar, last close 12. P = 34/3, S1 = 2P - H, R1 = 2P - L, S2/R2 = P -+ (H - L).
        IndicatorBase pivot = run(config(PivotStandardIndicator.class), BARS);
        assertCurve(pivot, "P", N, N, N, N, 11.3333, 11.3333, 11.3333, 11.3333);
        assertCurve(pivot, "S1", N, N, N, N, 9.6667, 9.6667, 9.6667, 9.6667);
        assertCurve(pivot, "R1", N, N, N, N, 13.6667, 13.6667, 13.6667, 13.6667);
        assertCurve(pivot, "R2", N, N, N, N, 15.3333, 15.3333, 15.3333, 15.3333);
    }

    @Test
    public void trendAndPatterns() {
        // Zig zag 10%: first a low at bar 1 (9.5 under 13 less 10%), then the high 13 at bar 4 and the low 9 at bar 7,
        // joined by straight lines.
        assertCurve(run(config(ZigZagIndicator.class, 10.0), BARS), "ZigZag", N, 9.5, 10.6667, 11.8333, 13.0, 11.6667, 10.3333, 9.0);
        // Auto trend (3 bars, 1.5%, 20%): the bull line from the low 10 through the low 11 holds all bars.
        double[][] rising = {{10.5, 11, 10, 10.8, 100}, {11.2, 12, 11, 11.8, 100}, {12.6, 13.5, 12.5, 13.2, 100},
                {13.3, 14, 13, 13.8, 100}, {14.4, 15, 14.2, 14.8, 100}};
        IndicatorBase trend = run(config(ATIndicator.class), rising);
        assertCurve(trend, "BULL", 10.0, 11.0, 12.0, 13.0, 14.0);
        assertCurve(trend, "BEAR", N, N, N, N, N);
        // A black candle whose body covers the white one before it: bearish engulfing, marked over both bars.
        IndicatorBase patterns = run(config(CPIndicator.class), new double[][]{{10, 11.2, 9.9, 11, 100}, {11.5, 11.6, 9.4, 9.5, 100}});
        SeriesSpec bearish = curve(patterns, "REVERSAL-");
        assertEquals("Bearish engulfing", bearish.points.get(0).tag);
        assertEquals(11.6, bearish.points.get(0).high, 1e-9);
        assertEquals(9.4, bearish.points.get(1).close, 1e-9);
        assertTrue(curve(patterns, "REVERSAL+").points.get(1).empty);
        // A long white candle that opens under the long black close and closes past its body's midpoint 10: piercing.
        patterns = run(config(CPIndicator.class), new double[][]{{12, 12.1, 7.9, 8, 100}, {7.5, 11, 7.4, 10.8, 100}});
        assertEquals("Piercing", curve(patterns, "REVERSAL+").points.get(0).tag);
    }

    @Test
    public void williamsRInAFlatWindow() {
        // Williams %R(3): a window whose high equals its low gives 0; bar 3: 100 * (10.5 - 11) / (11 - 9.5).
        assertCurve(run(config(WilliamsRIndicator.class, 3), FLAT_START), "%R", N, N, 0.0, -33.3333, -20.0, -40.0);
    }

    @Test
    public void volumeOscillatorWithoutVolume() {
        // A symbol whose bars carry no volume, such as a currency pair: the slow volume EMA is 0, so no point.
        double[][] rows = new double[10][];
        for (int i = 0; i < rows.length; i++) rows[i] = new double[]{BARS[i % 8][0], BARS[i % 8][1], BARS[i % 8][2], BARS[i % 8][3], 0};
        assertCurve(run(config(VOIndicator.class, 2, 3), rows), "VO", N, N, N, N, N, N, N, N, N, N);
    }

    @Test
    public void waveTrendFollowsAFlatStart() {
        // WaveTrend(2, 2, 2): the flat bars leave D at 0 on bar 2, where TCI is 0; bar 3: TCI 100, OSC1 (0 + 100) / 2.
        assertCurve(run(config(WTOscillatorIndicator.class, 2, 2, 2), FLAT_START), "OSC1", N, N, N, 50.0, 76.3158, 63.9571);
    }

    /** The catalogue's config for an indicator, with its first elements set as the config editor sets them. */
    private static IndicatorConfig config(Class<?> indicator, Object... values) {
        try {
            IndicatorConfig config = IndicatorConfigRegistry.getInstance().findConfigByInstanceClass(indicator).createCopy();
            for (int i = 0; i < values.length; i++)
                if (values[i] != null) config.getElements()[i].setValue(values[i]);
            config.updateDisplayList();
            return config;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static IndicatorBase run(IndicatorConfig config, double[][] rows) {
        try {
            IndicatorBase indicator = IndicatorBase.createIndicator(config);
            load(rows, indicator);
            return indicator;
        } catch (IndicatorException e) {
            throw new AssertionError(e);
        }
    }

    /** The chart's data series (never started, so it sends no request) answering its history request with the rows. */
    private static AutoRefreshLoader load(double[][] rows, IndicatorBase indicator) {
        AutoRefreshLoader loader = new AutoRefreshLoader(new ServiceRequestQueue(), false);
        loader.configure(null, Timeframe.Daily, false, null, null);
        loader.addConsumer(indicator);
        PriceBar[] bars = new PriceBar[rows.length];
        for (int i = 0; i < rows.length; i++)
            bars[i] = new PriceBar(rows[i][0], rows[i][1], rows[i][2], rows[i][3], rows[i][4], day(i).getTime());
        loader.onHistory(0, bars);
        return loader;
    }

    private static Calendar day(int i) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.JANUARY, 28 + i);
        return c;
    }

    private static SeriesSpec curve(IndicatorBase indicator, String label) {
        assertTrue(indicator.isValid());
        for (SeriesSpec s : indicator.getCurves()) if (label.equals(s.getLabel())) return s;
        throw new AssertionError("no curve " + label);
    }

    private static void assertCurve(IndicatorBase indicator, String label, Double... expected) {
        SeriesSpec s = curve(indicator, label);
        assertEquals(label, expected.length, s.points.size());
        for (int i = 0; i < expected.length; i++) {
            PriceBar p = s.points.get(i);
            if (expected[i] == null) assertTrue(label + " bar " + i, p.empty);
            else assertEquals(label + " bar " + i, expected[i], p.close, 1e-4);
        }
    }
}
