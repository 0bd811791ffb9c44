/*
 * Maintains a time-ordered list of price bars for one symbol and period, built from a bulk load
 * and then kept current by ticks and bars. Until setData marks the series loaded, onTick and onBar
 * only buffer their input and readers see a copy of the initial data. setData then installs the
 * array, replays the initial and buffered data, normalizes volume, filters spikes and appends
 * empty forecast bars. After loading, ticks and bars are merged into the list under the write
 * lock, and consumers and the listener are notified after it is released. Readers copy ranges
 * under the read lock, and getCount leaves out the first fetchLength bars.
 */
package app.chart;

import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.Destroyable;

public abstract class DataSeries implements Destroyable {
    /**
     * Recursive binary search over bars by timestamp: returns the index of a bar with exactly that
     * time, or else the index where such a bar would be inserted to keep the order. For times 10,
     * 20, 30 and a search for 25, the middle 20 is lower, so the range narrows to index 2, whose
     * 30 is higher, and 2 is returned; a search for 35 returns 3, one past the end.
     */
    private int binarySearch(Date time, int min, int max) {
        // Reached directly only for an empty list (0, -1), which yields 0.
        if (min > max)
            return Math.max(0, max);

        int key = (min + max) / 2;

        long t = time.getTime();

        if (bars.get(key).time.getTime() < t) {
            key++;

            if (key <= max) {
                return binarySearch(time, key, max);
            } else {
                return key;
            }
        } else if (bars.get(key).time.getTime() > t) {
            key--;

            if (min <= key) {
                return binarySearch(time, min, key);
            } else {
                return min;
            }
        } else {
            return key;
        }
    }

    /**
     * While loaded, the live list itself is returned, so callers must hold the lock; before that,
     * a copy of the initial data padded with forecast bars stands in, or an empty list.
     */
    private List<PriceBar> resolveBars() {
        List<PriceBar> result;

        if (loaded) {
            result = bars;
        } else if (initialData != null) {
            result = new ArrayList<>(initialData);
            extendWithFuture(result);
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Linear scan from the end, so with duplicate times the last match wins; -1 when no bar has
     * that time.
     */
    public static int indexOfTime(List<PriceBar> bars, Date time) {
        int result = -1;

        for (int i = bars.size() - 1; i >= 0; i--) {
            if (bars.get(i).time.getTime() == time.getTime()) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Index of the last bar not flagged empty, skipping trailing forecast bars; -1 for an empty
     * list or for one holding only empty bars.
     */
    public static int lastActualIndex(List<PriceBar> bars) {
        if (bars.size() == 0)
            return -1;

        int i = bars.size() - 1;

        while (i >= 0 && bars.get(i).empty) {
            i--;
        }

        return i;
    }

    /**
     * Steps a date forward by one period: calendar days for daily and weekly, a calendar month for
     * monthly, and otherwise the period's minute count, in the default time zone.
     */
    private Date addPeriod(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);

        switch (period) {
            case Daily:
                cal.add(Calendar.DATE, 1);
                break;

            case Weekly:
                cal.add(Calendar.DATE, 7);
                break;

            case Monthly:
                cal.add(Calendar.MONTH, 1);
                break;

            default:
                cal.add(Calendar.MINUTE, Timeframe.minutesOf(period));
                break;
        }

        return cal.getTime();
    }

    /**
     * NaN and exact zero both count as missing.
     */
    private static boolean isNonZero(Double val) {
        return !Double.isNaN(val) && val != 0.0d;
    }

    /**
     * True if any of open, high, low or close is nearly zero after narrowing to float.
     */
    private boolean hasZeroValue(PriceBar bar) {
        return
            ChartUtils.nearlyEqual((float)bar.open, 0) ||
            ChartUtils.nearlyEqual((float)bar.high, 0) ||
            ChartUtils.nearlyEqual((float)bar.low, 0) ||
            ChartUtils.nearlyEqual((float)bar.close, 0);
    }

    /**
     * Divides the difference by the smaller value, or by 1 when that is not positive, so values
     * count as close unless they differ by ten times the smaller one or more. For 100 and 1050 the
     * ratio is 9.5 (close); for 100 and 1200 it is 11 (not close).
     */
    private boolean isClose(double d1, double d2) {
        double min = Math.min(d1, d2);
        if (min <= 0) min = 1;

        return Math.abs(d1 - d2) / min < 10;
    }

    /**
     * Close prices must be close; a NaN open, high or low on either side is accepted for that
     * field.
     */
    private boolean isSimilarBar(PriceBar b1, PriceBar b2) {
        boolean close = isClose(b1.close, b2.close);
        boolean high = Double.isNaN(b1.high) || Double.isNaN(b2.high) || isClose(b1.high, b2.high);
        boolean low = Double.isNaN(b1.low) || Double.isNaN(b2.low) || isClose(b1.low, b2.low);
        boolean open = Double.isNaN(b1.open) || Double.isNaN(b2.open) || isClose(b1.open, b2.open);

        return close && high && low && open;
    }

    private boolean hasVolume(PriceBar bar) {
        return bar.volume > GeometryUtils.EPSILON;
    }

    /**
     * Result of addTick: the bar touched and whether it was newly created rather than updated in
     * place.
     */
    class Update {
        public PriceBar bar;
        public boolean changed;

        public Update(PriceBar bar, boolean created) {
            this.bar = bar;
            this.changed = created;
        }
    }

    private SymbolDetails service;
    private Timeframe period;
    private SeriesListener listener;
    private boolean cacheEnabled;
    /**
     * Set by setData; until then ticks and bars go to pendingBars and reads use initialData.
     */
    private boolean loaded;
    /**
     * Leading bars left out of getCount; forced to 0 unless cacheEnabled.
     */
    private int fetchLength;
    /**
     * Number of empty forecast bars kept after the last real bar.
     */
    private int futureCount;
    private List<PriceBar> bars = new ArrayList<>();
    private ArrayList<PriceBar> initialData;
    private ArrayList<DataConsumer> consumers = new ArrayList<>();
    /**
     * Ticks and bars received before loading, replayed by flushPending.
     */
    private ArrayList<PriceBar> pendingBars = new ArrayList<>();
    /**
     * Period of the most recently buffered item; every pending bar is replayed with it.
     */
    private Timeframe pendingPeriod;
    private boolean invalid;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean spikeFilter;
    /**
     * Bars with positive volume seen during the last load, used by normalizeVolume.
     */
    private int volumeCount;
    /**
     * Set when trimForecast removes bars, so onBar sends a full data-ready notice instead of a
     * single bar change.
     */
    private boolean dirty;
    /**
     * Volume already counted into the current last bar by the previous merge in updateBar,
     * subtracted on the next merge.
     */
    private double lastDelta;
    private boolean enabled;
    private boolean destroyed = false;

    /**
     * Appends futureCount bars made by PriceBar.emptyBar, each one period after the previous,
     * starting from the last bar's time; does nothing for a null or empty list or a zero count.
     */
    private void extendWithFuture(List<PriceBar> bars) {
        if (bars == null || bars.size() == 0 || futureCount == 0)
            return;

        Date decentDate = bars.get(bars.size() - 1).time;

        for (int i = 0; i < futureCount; i++) {
            decentDate = addPeriod(decentDate);
            bars.add(PriceBar.emptyBar(decentDate));
        }
    }

    /**
     * Initial data is replayed before the buffered updates so later ticks and bars land on top of
     * it.
     */
    private void flushPending() {
        replayBars(initialData, getPeriod());
        replayBars(pendingBars, pendingPeriod);
        pendingBars.clear();
    }

    /**
     * True when the new bar b1 has all four prices present, or the existing bar b2 lacks any of
     * them; a complete existing bar is kept over an incomplete newcomer.
     */
    private static boolean differs(PriceBar b1, PriceBar b2) {
        return (isNonZero(b1.open) && isNonZero(b1.high) && isNonZero(b1.low) && isNonZero(b1.close)) ||
            (isNonZero(b2.open) == false || isNonZero(b2.high) == false || isNonZero(b2.low) == false || isNonZero(b2.close) == false);
    }

    /**
     * Add tick to series.
     * @return the updated bar and whether it was created, or null if not loaded or the tick is older than the last bar
     */
    private Update addTick(double price, double volume, Date time) {
        if (!loaded)
            return null;

        // Ticks are grouped by the start of their period bucket, one bar per bucket.
        Date bucketStart = TimeframeUtil.truncateToPeriod(time, period);
        PriceBar tick = null;

        int idx = -1;
        boolean created = false;

        if (bars.size() > 0) {
            // The tick is compared with the last real bar, skipping forecast bars at the end.
            idx = lastActualIndex(bars);
            tick = bars.get(idx);

            if (tick.time.getTime() > bucketStart.getTime()) {
                // Ignore ticks of old bars.
                return null;

            } else if (tick.time.getTime() == bucketStart.getTime()) {
                // Update bar.
                tick.close = price;
                // Volume accumulates across ticks in a bucket while close follows the latest
                // price.
                tick.volume += volume;
                tick.high = Math.max(price, tick.high);
                tick.low = Math.min(price, tick.low);

            } else {
                created = true;
            }

        } else {
            created = true;
        }

        if (created) {
            // A new bucket opens with open, high, low and close all at the tick price.
            tick = new PriceBar(price, price, price, price, volume, bucketStart);

            // A new bar takes the place of a forecast bar with the same time, otherwise it is
            // inserted in time order. Forecast bars before it are then stale.
            int pos = indexFor(bucketStart);

            if (pos < bars.size() && bars.get(pos).time.getTime() == bucketStart.getTime()) {
                bars.set(pos, tick);
            } else {
                bars.add(pos, tick);
            }

            trimForecast(pos);
        }

        return new Update(tick, created);
    }

    /**
     * Add bar to series.
     * @return true if a bar was added, false if the last bar was updated, null if not loaded or the bar is older than the last bar
     */
    private Boolean updateBar(PriceBar bar, boolean replace, Timeframe barPeriod) {
        if (!loaded)
            return null;

        Date barTime = bar.time;
        Boolean result = true; // wasInserted
        // Truncation changes the caller's bar in place; barTime keeps the original time so an
        // aligned bar can be told from a partial one below.
        bar.time = TimeframeUtil.truncateToPeriod(barTime, period);

        int idx = -1;
        if (bars.size() > 0) {
            idx = lastActualIndex(bars);
        }

        // Captured before a bar of another period has its volume zeroed below, so a late insert is
        // judged by the volume the bar arrived with.
        boolean tickVolume = hasVolume(bar);

        // A bar of another period brings no volume. A bar of a longer period (daily info on an
        // intraday series) is folded into the last real bar: it takes that bar's time and open,
        // and only widens high and low by its close. A shorter one goes to its own period below.
        if (period != barPeriod) {
            bar.volume = 0;

            if (idx >= 0 && Timeframe.minutesOf(barPeriod) > Timeframe.minutesOf(period)) {
                PriceBar lastBar = bars.get(idx);
                bar.time = lastBar.time;
                bar.open = lastBar.open;
                bar.high = Math.max(lastBar.high, bar.close);
                bar.low = Math.min(lastBar.low, bar.close);
            }
        }

        if (bars.size() == 0) {
            bars.add( bar );
        } else if (idx >= 0 && bars.get(idx).time.getTime() > bar.time.getTime()) {
            // Older than the last bar: insert it only if it has volume.
            if (tickVolume) {
                // The bar is older than the last real bar, so this index lies inside the list and
                // the get below is in range.
                int binarySearchIndex = indexFor(bar.time);

                if (bars.get(binarySearchIndex).time.getTime() != bar.time.getTime()) {
                    bars.add(binarySearchIndex, bar);
                } else if (replace) {
                    if (differs(bar, bars.get(binarySearchIndex))) {
                        bars.set(binarySearchIndex, bar);
                    }
                }

                trimForecast(binarySearchIndex);
            }

            // Late bars return null, so onBar notifies neither consumers nor the listener.
            return null;
        } else if (idx >= 0 && bars.get(idx).time.getTime() == bar.time.getTime()) {
            // Same bucket as the last real bar: reported as an update, not an insert.
            result = false;

            if (replace) {
                // Replace last bar with tick.
                if (barTime.getTime() == bar.time.getTime()) {
                    // A bar aligned to the bucket start replaces the last bar whole, keeping the
                    // larger of the two volumes.
                    bar.volume = Math.max(bar.volume, bars.get(idx).volume);
                    bars.remove(idx);

                    if (idx >= bars.size()) {
                        bars.add(bar);
                    } else {
                        bars.add(idx, bar);
                    }
                } else {
                    // Only update last.
                    PriceBar lastBar = bars.get(idx);

                    lastBar.high = Math.max(lastBar.high, bar.high);
                    lastBar.high = Math.max(lastBar.high, bar.close);

                    lastBar.low = Math.min(lastBar.low, bar.low);
                    lastBar.low = Math.min(lastBar.low, bar.close);

                    lastBar.close = bar.close;

                    if (bar.volume > 0.0) {
                        // Incoming volume is treated as a running total for the bucket, so only
                        // the part beyond lastDelta is added. With last volume 100 and lastDelta
                        // 0, an update of 30 gives 130 and sets lastDelta to 30; a following
                        // update of 45 gives 145.
                        lastBar.volume += bar.volume - lastDelta;
                    }
                }

                // Forecast bars before the last bar are dropped; dirty tells onBar whether any
                // were.
                trimForecast(idx);
            }
        } else {
            // Insert missing or new bar.
            int binarySearchIndex = indexFor(bar.time);

            // The bound check covers an insertion point one past the end.
            if (binarySearchIndex < bars.size() && bars.get(binarySearchIndex).time.getTime() == bar.time.getTime()) {
                // Replace forecast.
                if (differs(bar, bars.get(binarySearchIndex))) {
                    bars.set(binarySearchIndex, bar);
                }
            } else {
                bars.add(binarySearchIndex, bar);
            }

            trimForecast(binarySearchIndex);
        }

        // Updates record the volume now counted for the bar; an insert starts the next bucket from
        // zero.
        if (result == false) {
            if (replace) {
                lastDelta = bar.volume;
            } else {
                PriceBar lastBar = bars.get(idx);
                lastDelta = lastBar.volume;
            }
        } else {
            lastDelta = 0;
        }

        return result;
    }

    /**
     * Replays buffered data in order: entries with a NaN open come from onTick and go through
     * addTick, full bars go through updateBar with replace off, so a bar in the last real bar's
     * bucket leaves it unchanged. Each entry with positive volume adds to volumeCount.
     */
    private void replayBars(List<PriceBar> bars, Timeframe barPeriod) {
        if (bars == null)
            return;

        for (int i = 0; i < bars.size(); i++) {
            PriceBar pending = bars.get(i);

            if (Double.isNaN(pending.open)) {
                addTick(pending.close, pending.volume, pending.time);
            } else {
                updateBar(pending, false, barPeriod);
            }

            if (pending.volume > 0)
                volumeCount++;
        }
    }

    /**
     * Widens the shared fetch length to the largest look-back any consumer asks for at offset 0.
     */
    private void initConsumer(DataConsumer consumer) {
        setFetchLength(Math.max(getFetchLength(), consumer.getMaxFetchLength(0)));
    }

    /**
     * Removes empty forecast bars directly before the given index.
     */
    private void trimForecast(int index) {
        // Nothing is trimmed for an index past the end; the loop stops at the first non-empty bar,
        // and walking downward keeps the lower indices valid after each removal.
        if (bars == null || index >= bars.size())
            return;

        try {
            for (int i = index - 1; i >= 0 && bars.get(i).empty; i--) {
                bars.remove(i);
                dirty = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each position from 2, gathers the three nearest non-empty bars at or before it, newest
     * first. If the newest two agree but the oldest differs, the oldest is dropped; if only the
     * newest and oldest agree, the middle one is; if neither pairing agrees, the newest is.
     * Remaining bars with a zero price are dropped too, and i steps back per removal so shifted
     * bars are checked again.
     */
    private void filterSpikes(List<PriceBar> bars) {
        if (!spikeFilter || bars == null)
            return;

        for (int i = 2; i < bars.size(); i++) {
            ArrayList<PriceBar> last = new ArrayList<>();
            int n = i;
            int count = 0;

            while (n >= 0 && count < 3) {
                if (!bars.get(n).empty) {
                    last.add(bars.get(n));
                    count++;
                }
                n--;
            }

            if (last.size() == 3) {
                PriceBar bar = null;

                if (isSimilarBar(last.get(0), last.get(1))) {
                    if (!isSimilarBar(last.get(0), last.get(2))) {
                        bar = last.get(2);
                    }
                } else if (isSimilarBar(last.get(0), last.get(2)))
                    bar = last.get(1);
                else
                    bar = last.get(0);

                if (bar != null) {
                    bars.remove(bar);
                    last.remove(bar);
                    i--;
                }

                // Check for zeroes.
                for (PriceBar current : last) {
                    if (hasZeroValue(current)) {
                        bars.remove(current);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * If fewer than a tenth of the bars had volume, every volume is zeroed and all bars are kept;
     * otherwise bars without volume are removed. With 200 bars and 15 carrying volume, 15 < 20, so
     * all volumes become 0.
     */
    private void normalizeVolume(List<PriceBar> bars) {
        if (bars == null)
            return;

        boolean noVolumeRead = volumeCount < bars.size() / 10;

        for (int i = 0; i < bars.size(); i++) {
            if (!hasVolume(bars.get(i)) && noVolumeRead == false) {
                bars.remove(i);
                i--;
            }

            if (noVolumeRead) {
                bars.get(i).volume = 0;
            }
        }
    }

    /**
     * Position of a bar with this time, or its insertion point; 0 for an empty list.
     */
    protected int indexFor(Date time) {
        return binarySearch(time, 0, bars.size() - 1);
    }

    public DataSeries() {
    }

    public Timeframe getPeriod() {
        return period;
    }

    public SeriesListener getListener() {
        return listener;
    }

    /**
     * Copying starts n bars before the fetchLength mark and runs to the end: with fetchLength 50
     * and n 20 it starts at index 30. A negative n returns every bar.
     */
    public List getLastN(int n) {
        int start = (n >= 0) ? Math.max(fetchLength - n, 0) : 0;
        return getRange(start, -1);
    }

    /**
     * Copies under the read lock so callers never hold the live list; a negative count means up to
     * the end, and a start past the end yields an empty list.
     */
    public List getRange(int start, int count) {
        ArrayList result = new ArrayList();

        lock.readLock().lock();

        try {
            List bars = resolveBars();

            if (start < bars.size() && bars.size() > 0) {
                int realCount = (count < 0) ? bars.size() - start : count;
                result = new ArrayList(bars.subList(start, Math.min(realCount + start, bars.size())));
            }

        } finally {
            lock.readLock().unlock();
        }

        return result;
    }

    public int getCount() {
        lock.readLock().lock();

        try {
            // Bars beyond the fetchLength prefix, never below zero.
            return Math.max(resolveBars().size() - fetchLength, 0);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getFetchLength() {
        return fetchLength;
    }

    public abstract boolean containsRange(Date start, Date end);

    protected boolean isLoaded() {
        return loaded;
    }

    protected void clearLoaded() {
        loaded = false;
    }

    /**
     * Null before loading or when only empty bars exist.
     */
    protected PriceBar getLastBar() {
        if (!loaded)
            return null;

        int idx = lastActualIndex(bars);
        return (idx >= 0) ? bars.get(idx) : null;
    }

    protected List getInitialData() {
        return initialData;
    }

    public SymbolDetails getService() {
        return service;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Duplicates are ignored; a new consumer is wired to this series and, with caching on, may
     * raise fetchLength.
     */
    public void addConsumer(DataConsumer c) {
        lock.writeLock().lock();

        if (!consumers.contains(c)) {
            c.setDataProvider(this);

            if (cacheEnabled) {
                initConsumer(c);
            }

            consumers.add(c);
        }

        lock.writeLock().unlock();
    }

    @Override
    public void destroy() {
        this.destroyed = true;

        reset();
        pendingBars.clear();
    }

    protected synchronized void notifyListenerChanged() {
        if (listener != null) {
            listener.onDataReady(this);
        }
    }

    /**
     * Recalculates consumers not yet initialized, or all of them when forced; the series is marked
     * invalid if a calculation fails and its consumer also reports itself invalid. Returns true
     * when none did.
     */
    public boolean calculateConsumers(boolean force) {
        invalid = false;

        for (int i = 0; i < consumers.size(); i++) {
            DataConsumer consumer = (DataConsumer) consumers.get(i);

            if (force || consumer.isDataInitialized() == false) {
                if (consumer.calculateData(true) == false && !consumer.isValid()) {
                    invalid = true;
                }
            }
        }

        return !invalid;
    }

    protected synchronized void fireChange(PriceBar bar, boolean hasChanged) {
        if (listener != null) {
            listener.onBarChanged(this, bar, hasChanged);
        }
    }

    /**
     * Sets cached data. Should be called when a data update is available.
     */
    protected void setData(PriceBar[] list) {
        // A full reload starts volume merging afresh.
        lastDelta = 0;

        lock.writeLock().lock();

        try {
            volumeCount = 0;

            if (list != null) {
                // A new list replaces the old one; bar times are truncated in place on the
                // caller's objects.
                bars = new ArrayList<>();

                for (int i = 0; i < list.length; i++) {
                    PriceBar bar = list[i];
                    bar.time = TimeframeUtil.truncateToPeriod(bar.time, period);

                    bars.add(list[i]);

                    if (list[i].volume > 0) {
                        volumeCount++;
                    }
                }

            } else {
                bars.clear();
            }

            // Set before flushPending, since addTick and updateBar drop input while unloaded.
            loaded = true;

            flushPending();

            // Volume cleanup runs before spike filtering, and forecast bars are appended last so
            // neither pass sees them.
            normalizeVolume(bars);
            filterSpikes(bars);

            extendWithFuture(bars);
        } finally {
            lock.writeLock().unlock();
        }

        // Consumers and the listener run after the lock is released.
        calculateConsumers(true);
        notifyListenerChanged();
    }

    protected void onTick(double price, double volume, Date time) {
        lock.writeLock().lock();

        try {
            if (!loaded) {
                // Before loading, a tick is kept as a bar with NaN open, high and low; replayBars
                // uses the NaN open to send it back through addTick.
                pendingBars.add(new PriceBar(
                        Double.NaN,
                        Double.NaN,
                        Double.NaN,
                        price,
                        volume,
                        time));
                pendingPeriod = period;
                return;
            }
        } finally {
            lock.writeLock().unlock();
        }

        Update update;
        ArrayList<DataConsumer> snapshot;

        // Locked again for the merge; consumers are snapshotted so they can be notified outside
        // the lock.
        lock.writeLock().lock();

        try {
            update = addTick(price, volume, time);
            snapshot = new ArrayList<>(consumers);
        } finally {
            lock.writeLock().unlock();
        }

        // Null means addTick dropped the tick, so nothing is announced.
        if (update == null)
            return;

        for (int i = 0; i < snapshot.size(); i++) {
            snapshot.get(i).tickReceived(update.changed);
        }

        // Notify listener of change.
        fireChange(update.bar, update.changed);
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    protected void onBar(PriceBar bar, Timeframe barPeriod) {
        if (bar == null)
            return;

        lock.writeLock().lock();

        try {
            if (!loaded) {
                // Buffered bars share one replay period, the one given last.
                pendingBars.add(bar);
                pendingPeriod = barPeriod;
                return;
            }
        } finally {
            lock.writeLock().unlock();
        }

        Boolean hasChanged;
        ArrayList<DataConsumer> snapshot;

        lock.writeLock().lock();

        try {
            hasChanged = updateBar(bar, true, barPeriod);
            snapshot = new ArrayList<>(consumers);
        } finally {
            lock.writeLock().unlock();
        }

        if (hasChanged == null)
            return;

        for (int i = 0; i < snapshot.size(); i++) {
            snapshot.get(i).tickReceived(hasChanged);
        }

        // When trimForecast removed forecast bars, a single-bar change would not describe the
        // list, so a full data-ready notice is sent instead.
        if (dirty == false) { // No trimming.
            // Notify listener of change.
            fireChange(bar, hasChanged);
        } else {
            // Notify listener of data ready.
            notifyListenerChanged();
            dirty = false;
        }
    }

    protected void clearPending() {
        lock.writeLock().lock();
        pendingBars.clear();
        lock.writeLock().unlock();
    }

    public void removeAllConsumers() {
        lock.writeLock().lock();
        consumers.clear();
        lock.writeLock().unlock();
    }

    /**
     * Clears buffered input, listener, service and bars, but leaves loaded, consumers and
     * initialData as they are.
     */
    public synchronized void reset() {
        clearPending();
        listener = null;
        service = null;

        lock.writeLock().lock();
        bars.clear();
        lock.writeLock().unlock();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Without caching the fetch prefix is 0.
     */
    public void setFetchLength(int length) {
        if (cacheEnabled) {
            fetchLength = length;
        } else {
            fetchLength = 0;
        }
    }

    /**
     * Removes up to the old futureCount empty bars from the end, stopping at the first real bar,
     * then appends the new count and recalculates every consumer.
     */
    public void setFutureCount(int futureCount) {
        lock.writeLock().lock();

        try {
            if (this.futureCount > 0 && loaded && bars != null) {
                // Remove previous forecast bars.
                int i = 0;

                while (i < this.futureCount) {
                    if (bars.size() == 0 || bars.get(bars.size() - 1).empty == false)
                        break;

                    bars.remove(bars.size() - 1);

                    i++;
                }
            }

            this.futureCount = futureCount;

            if (loaded) {
                extendWithFuture(bars);
            }
        } finally {
            lock.writeLock().unlock();
        }

        calculateConsumers(true);
    }

    /**
     * Enables spike filter for data.
     */
    public void setSpikeFilter(boolean enable) {
        this.spikeFilter = enable;
    }

    /**
     * Resets the series, then applies the new settings; setFetchLength re-applies the current
     * length so it drops to 0 when caching is off. The given bars are copied as initialData for
     * reads until setData loads, and each existing consumer is re-initialized.
     */
    public synchronized void configure(SymbolDetails service, Timeframe period, boolean useCache, SeriesListener listener, List bars) {
        reset();
        this.service = service;
        this.period = period;
        this.listener = listener;
        this.cacheEnabled = useCache;

        setFetchLength(fetchLength);

        if (bars != null) {
            lock.writeLock().lock();
            this.initialData = new ArrayList(bars);
            lock.writeLock().unlock();
        }

        lock.writeLock().lock();

        for (DataConsumer c : consumers) {
            initConsumer(c);
        };

        lock.writeLock().unlock();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List getAll() {
        return getRange(0, -1);
    }
}
