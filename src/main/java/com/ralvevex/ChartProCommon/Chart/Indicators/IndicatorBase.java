/*
 * Base for chart indicators: a subclass supplies each curve's value for one bar, and this class
 * walks the bars fetched from the attached DataSeries to build one SeriesSpec per curve in
 * _indData. calculateData either fills all curves in one pass per bar or fills curves one after
 * another, moving from the last bar backward or from a start index forward, then trims warm-up
 * bars. tickReceived recomputes only the latest bar when it can and otherwise falls back to
 * calculateData(true). setDataProvider must come before calculateData or tickReceived, since both
 * read _dataProvider. The methods that compute or read curves are synchronized because they share
 * _indData, _indDataForTicks and _dataError.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import android.util.Log;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.DataConsumer;
import app.chart.DataSeries;
import app.chart.IndexedValue;
import app.chart.PriceField;
import app.chart.RangeProvider;
import app.chart.SeriesSpec;
import app.chart.SeriesType;
import app.chart.SortedInserter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class IndicatorBase implements RangeProvider, DataConsumer {

    /**
     * Number of extra history bars a curve needs; for curve 0 it also sets how many leading points
     * calculateData trims and how many bars tickReceived requires before updating in place.
     */
    protected abstract int getFetchLength(int curve);

    /**
     * Returns one curve's point at index, or null for an empty point; dataSets is the _indData
     * being built, so points already stored for earlier bars can be read.
     */
    protected abstract PriceBar calculateIndicatorElement(
            ArrayList<SeriesSpec> dataSets, List<PriceBar> dataProvider, int index, int setIndex);

    /**
     * Default for the all-curves pass: asks the per-curve method for each curve in order, giving
     * one entry per curve; subclasses can override it to compute all curves together.
     */
    protected List<PriceBar> calculateIndicatorElement(
            ArrayList<SeriesSpec> dataSets, List<PriceBar> dataProvider, int index) {
        ArrayList<PriceBar> res = new ArrayList<PriceBar>();
        for (int i = 0; i < _curveCount; i++) {
            res.add(calculateIndicatorElement(dataSets, dataProvider, index, i));
        }
        return res;
    }

    /**
     * Called by setConfig after the config is stored, so names can depend on it.
     */
    protected abstract void initializeCurveNames();

    /**
     * First bar index computed in the forward direction; bars before it become empty points.
     */
    protected abstract int getForwardDirectionMinValue(int arrayLength);

    /**
     * Stop test for the walk: backward it must return true at index -1 at the latest, forward at
     * arrayLength, otherwise dataProvider.get is called with an out-of-range index.
     */
    protected abstract boolean isArrayCompleted(int index, int arrayLength);

    protected boolean isCurveVisible(int curve) {
        return true;
    }

    public int getVisibleCurveCount() {
        int res = 0;
        for (int i = 0; i < _curveCount; i++) {
            if (isCurveVisible(i)) {
                res++;
            }
        }
        return res;
    }

    /**
     * Default z order equals the curve index; getCurves sorts visible curves by it.
     */
    protected int getZOrder(int curve) {
        return curve;
    }

    protected String getCurveName(int curve) {
        if (curve >= 0 && curve < _curveCount)
            return _curveInfo.get(curve).name;
        else
            return null;
    }

    protected SeriesType getCurveType(int curve) {
        return SeriesType.Line;
    }

    /**
     * Per-curve metadata, index-aligned with _indData; replaced wholesale by setCurveCount.
     */
    private ArrayList<CurveInfo> _curveInfo = new ArrayList<CurveInfo>();
    /**
     * True walks from the last bar toward the first; changed through setCalculationDirection.
     */
    private boolean _backDirection;
    private IndicatorConfig _config;
    private DataSeries _dataProvider;
    private boolean _putInBackground;
    private boolean _isValid = true;
    private boolean _calculateCurveByCurve;
    /**
     * Copied into each SeriesSpec when curves are built, so a later change does not touch existing
     * curves.
     */
    private float _scaleFactor;
    private int _curveCount;

    /**
     * Order matters: setCurveCount(1) creates the single CurveInfo before setColor and
     * setCurveFractions, which ignore lists whose size differs from the curve count. The fraction
     * -1 means use the price fraction.
     */
    public IndicatorBase() {
        clearData();
        setCurveCount(1);
        _backDirection = true;
        _calculateCurveByCurve = true;
        setColor(Color.WHITE);
        setCurveFractions(new ArrayList<Integer>(Arrays.asList(-1)));
    }

    /**
     * Set when the last calculateData produced no non-empty point or threw; it makes isValid false
     * and forces tickReceived to recalculate.
     */
    private boolean _dataError = false;

    /**
     * Builds all curves bar by bar, each visited bar yielding one point per curve through the list
     * form of calculateIndicatorElement.
     */
    protected boolean calculateIndicatorDataAllCurves(final List<PriceBar> dataProvider) {
        _indData = new ArrayList<SeriesSpec>();
        for (int i = 0; i < _curveCount; i++) {
            _indData.add(
                    new SeriesSpec(this, _curveInfo.get(i).color, getCurveType(i), getZOrder(i),
                            isCurveVisible(i), _scaleFactor, getCurveName(i),
                            getDesiredTargetField(i)));
        }

        int firstInd;
        // Example, forward with start index 3 and 10 bars: indices 0 to 2 become empty bars and 3
        // to 9 are computed.
        if (_backDirection) {
            firstInd = dataProvider.size() - 1;
        } else {
            // Forward
            firstInd = getForwardDirectionMinValue(dataProvider.size());
            // Pad the start of each curve with empty bars
            for (int i = 0; i < _curveCount; i++) {
                for (int j = 0; j < firstInd; j++) {
                    if (j < (dataProvider.size())) {
                        _indData.get(i).points.add(PriceBar.emptyBar(dataProvider.get(j).time));
                    }
                }
            }
        }

        boolean finished = false;
        while (!finished) {
            if (!isArrayCompleted(firstInd, dataProvider.size())) {
                List<PriceBar> curveValues;

                PriceBar element = dataProvider.get(firstInd);
                // An empty source bar yields empty points for every curve without calling the
                // subclass.
                if (canCalculateDataForBarElement(element)) {
                    curveValues = calculateIndicatorElement(_indData, dataProvider, firstInd);
                } else {
                    curveValues = null;
                }

                curveValues = fillCurveValues(element.time, curveValues);

                // Backward results go to the front so each curve stays in bar order.
                if (_backDirection) {
                    for (int i = 0; i < _curveCount; i++) {
                        _indData.get(i).points.add(0, curveValues.get(i));
                    }
                } else {
                    for (int i = 0; i < _curveCount; i++) {
                        _indData.get(i).points.add(curveValues.get(i));
                    }
                }
                if (_backDirection) {
                    firstInd--;
                } else {
                    firstInd++;
                }
            } else {
                finished = true;
            }
        }

        // After this padding each curve holds one point per source bar: computed ones above the
        // stop index, empty ones from it down to 0.
        if (finished && _backDirection) {
            // While we haven't exhausted the full data list - pad the results with
            // empty bars
            while ((firstInd >= 0)) {
                for (int i = 0; i < _curveCount; i++) {
                    _indData.get(i).points.add(0, PriceBar.emptyBar(dataProvider.get(firstInd).time));
                }
                firstInd--;
            }
        }

        return finished;
    }

    /**
     * Normalizes a subclass result to exactly _curveCount entries, changing the given list: nulls
     * become empty bars at time, and a null or short list is extended with empty bars. Example
     * with three curves: [a, null] becomes [a, empty, empty].
     */
    private List fillCurveValues(Date time, List curveValues) {
        if (curveValues == null) {
            curveValues = new ArrayList();
        }
        for (int i = 0; i < _curveCount; i++) {
            if (i < curveValues.size()) {
                if (curveValues.get(i) == null) {
                    curveValues.set(i, PriceBar.emptyBar(time));
                }
            } else {
                curveValues.add(i, PriceBar.emptyBar(time));
            }
        }
        return curveValues;
    }

    /**
     * Builds curves one after another over the whole bar range; while curve n is computed,
     * dataSets holds only curves 0 to n, so a subclass can read finished earlier curves but not
     * later ones.
     */
    protected boolean calculateIndicatorDataCurveByCurve(final List<PriceBar> dataProvider) {
        boolean finished = true;
        _indData = new ArrayList<SeriesSpec>();
        for (int counter = 0; counter < _curveCount; counter++) {
            _indData.add(new SeriesSpec(this, _curveInfo.get(counter).color,
                    getCurveType(counter), getZOrder(counter), isCurveVisible(counter),
                    _scaleFactor, getCurveName(counter), getDesiredTargetField(counter)));
            boolean curveFinished = false;
            int firstInd;
            if (_backDirection) {
                firstInd = dataProvider.size() - 1;
            } else {
                // Forward
                firstInd = getForwardDirectionMinValue(dataProvider.size());
                // Pad the start of the curve with empty bars
                for (int j = 0; j < firstInd; j++) {
                    if (j < (dataProvider.size())) {
                        _indData.get(counter).points.add(PriceBar.emptyBar(dataProvider.get(j).time));
                    }
                }
            }

            curveFinished = false;
            while (!curveFinished) {
                if (!isArrayCompleted(firstInd, dataProvider.size())) {
                    PriceBar curveValue;
                    PriceBar element = dataProvider.get(firstInd);
                    if (canCalculateDataForBarElement(element)) {
                        curveValue =
                                calculateIndicatorElement(_indData, dataProvider, firstInd, counter);
                    } else {
                        curveValue = null;
                    }

                    if (curveValue == null) {
                        curveValue = PriceBar.emptyBar(dataProvider.get(firstInd).time);
                    }

                    if (_backDirection) {
                        _indData.get(counter).points.add(0, curveValue);
                    } else {
                        _indData.get(counter).points.add(curveValue);
                    }
                    if (_backDirection) {
                        firstInd--;
                    } else {
                        firstInd++;
                    }
                } else {
                    curveFinished = true;
                }
            }

            if (curveFinished && _backDirection) {
                // While we haven't exhausted the full data list - pad the results with
                // empty bars
                while ((firstInd >= 0)) {
                    _indData.get(counter).points.add(0, PriceBar.emptyBar(dataProvider.get(firstInd).time));
                    firstInd--;
                }
            }
            finished = finished && curveFinished;
        }
        return finished;
    }

    /**
     * Override to skip more bars; a false result yields an empty point.
     */
    protected boolean canCalculateDataForBarElement(PriceBar element) {
        return !element.empty;
    }

    /**
     * Largest decimal count over curves: Integer.MIN_VALUE marks a curve without one and is
     * skipped, a negative value means priceFraction. Example: fractions {-1, 4} with priceFraction
     * 2 give 4; with no counted curve the result is 0.
     */
    public int getMaxFraction(int priceFraction) {
        int defData = 0;
        for (int i = 0; i < _curveCount; i++) {
            if (_curveInfo.get(i).fraction != Integer.MIN_VALUE) {
                defData = Math.max(defData, _curveInfo.get(i).fraction >= 0 ? _curveInfo.get(i).fraction : priceFraction);
            }
        }
        return defData;
    }

    /**
     * Same fraction rule as getMaxFraction for one visible curve; Integer.MIN_VALUE means that
     * curve has no fraction.
     */
    public int getCurveFraction(int visibleCurveNum, int priceFraction) {
        int curveInd = getCurveIndex(visibleCurveNum);
        if (curveInd < 0) {
            return Integer.MIN_VALUE;
        }
        return _curveInfo.get(curveInd).fraction != Integer.MIN_VALUE ? (_curveInfo.get(curveInd).fraction >= 0 ? _curveInfo.get(curveInd).fraction : priceFraction) : Integer.MIN_VALUE;
    }

    /**
     * Maps the n-th visible curve to its index. Example: visibility [false, true, true] and
     * visibleCurveNum 1 give index 2.
     */
    protected int getCurveIndex(int visibleCurveNum) {
        int visibleCurve = -1;
        for (int i = 0; i < _curveCount; i++) {
            if (isCurveVisible(i)) {
                visibleCurve += 1;
                if (visibleCurve == visibleCurveNum) {
                    return i;
                }
            }
        }
        // An out-of-range visible number falls back to curve 0.
        return 0;
    }

    public boolean canHaveData() {
        return true;
    }

    /**
     * Null _indData is the not-calculated state read by isDataInitialized and calculateData.
     */
    public void clearData() {
        _indData = null;
        _indDataForTicks = null;
    }

    @Override
    public Integer getColorOverride(int setIndex, List<PriceBar> bars, int barIndex) {
        return null;
    }

    public IndicatorConfig getConfig() {
        return _config;
    }

    protected int getCurveCount() {
        return _curveCount;
    }

    @Override
    public double getFixedMaxValue() {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double getFixedMinValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public int getMaxFetchLength(int index) {
        return getFetchLength(index);
    }

    public int getMinBarsToInvalidateForUpdate() {
        return 1;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public ArrayList<IndexedValue> getStaticLines() {
        return null;
    }

    protected boolean isBackCalculationDirection() {
        return _backDirection;
    }

    protected boolean isCalculationCurveByCurve() {
        return _calculateCurveByCurve;
    }

    @Override
    public synchronized boolean isDataInitialized() {
        return _indData != null;
    }

    public boolean isInBackground() {
        return _putInBackground;
    }

    @Override
    public boolean isValid() {
        return _isValid && !_dataError;
    }

    protected void setCalculationCurveByCurve(boolean calculateCurveByCurve) {
        _calculateCurveByCurve = calculateCurveByCurve;
    }

    protected void setCalculationDirection(boolean backBackwardDirection) {
        _backDirection = backBackwardDirection;
    }

    public void setColor(int color) {
        setColors(new ArrayList<Integer>(Arrays.asList(color)));
    }

    /**
     * Ignored unless one color per curve is given; already built series are also updated by
     * passing the color to setIndex.
     */
    public synchronized void setColors(ArrayList<Integer> colors) {
        if (colors.size() != _curveCount) {
            return;
        }
        for (int i = 0; i < _curveCount; i++) {
            _curveInfo.get(i).color = colors.get(i);
            if (_indData != null) {
                _indData.get(i).setIndex(colors.get(i));
            }
        }
    }

    public void setConfig(IndicatorConfig config) {
        _config = config;
        initializeCurveNames();
    }

    /**
     * Resets per-curve metadata to fresh CurveInfo objects with null name, color 0 and fraction 0,
     * so names, colors and fractions must be set again afterwards.
     */
    protected void setCurveCount(int curveCount) {
        _curveCount = curveCount;
        _curveInfo.clear();
        for (int i = 0; i < _curveCount; i++) {
            CurveInfo ci = new CurveInfo();
            _curveInfo.add(ci);
        }
    }

    /**
     * Ignored when the list size differs from the curve count, as with names and colors.
     */
    protected void setCurveFractions(ArrayList<Integer> curveFractions) {
        if (curveFractions.size() != _curveCount) {
            return;
        }
        for (int i = 0; i < _curveCount; i++) {
            _curveInfo.get(i).fraction = curveFractions.get(i);
        }
    }

    protected void setCurveNames(ArrayList<String> curveNames) {
        if (curveNames.size() != _curveCount) {
            return;
        }
        for (int i = 0; i < _curveCount; i++) {
            _curveInfo.get(i).name = curveNames.get(i);
        }
    }

    public DataSeries getDataProvider() {
        return _dataProvider;
    }

    /**
     * Dropping computed data makes the next calculateData rebuild from the new series.
     */
    @Override
    public void setDataProvider(DataSeries dataProvider) {
        _dataProvider = dataProvider;
        clearData();
    }

    protected void setIsValid(boolean isValid) {
        _isValid = isValid;
    }

    protected void setPutInBackgroundFlag(boolean put) {
        _putInBackground = put;
    }

    protected void setScaleFactor(float scaleFactor) {
        _scaleFactor = scaleFactor;
    }

    public boolean shouldShowInLegend(int setIndex) {
        return true;
    }

    public String getVisibleCurveName(int visibleCurveNum) {
        return getCurveName(getCurveIndex(visibleCurveNum));
    }

    /**
     * Returns true when at least one curve got a non-empty point; an invalid indicator returns
     * true without work. Without forceRecalc, curves already computed are kept and the call
     * returns false.
     */
    @Override
    public synchronized boolean calculateData(boolean forceRecalc) {
        boolean dataCalculated = false;
        // Cleared first so the check below reflects only _isValid, letting a run retry after an
        // earlier data error.
        _dataError = false;
        if (!isValid()) {
            return true;
        }

        List<PriceBar> data;
        int backCalculateBars = 0; // If greater than 0, we need to remove that many bars
        // from the start
        if (_dataProvider.getFetchLength() > 0) {
            // Warm-up bars requested for curve 0; a negative fetch length counts as none.
            backCalculateBars = Math.max(getFetchLength(0), 0);
        }
        data = _dataProvider.getLastN(backCalculateBars);

        if (_indData != null && forceRecalc) {
            clearData();
        }

        // With no bars nothing is built, _indData stays null and the result is false.
        if (_indData == null && (data.size() > 0)) {

            try {
                // Calculate data
                if (_calculateCurveByCurve) {
                    calculateIndicatorDataCurveByCurve(data);
                } else {
                    calculateIndicatorDataAllCurves(data);
                }

                // Example: 30 bars with 20 warm-up bars keep only 10, fewer than the 20 removed,
                // so an untrimmed copy goes to _indDataForTicks, whose presence makes every tick
                // recalculate fully.
                if (backCalculateBars > 0) {
                    // Split the curve into _indData and _indDataForTicks
                    if ((data.size() - backCalculateBars) < backCalculateBars) {
                        _indDataForTicks = new ArrayList<SeriesSpec>();
                        for (int i = 0; i < _curveCount; i++) {
                            SeriesSpec spec = SeriesSpec.copy(_indData.get(i));
                            ArrayList<PriceBar> tmp = new ArrayList<PriceBar>();
                            for (int j = 0; j < _indData.get(i).points.size(); j++) {
                                tmp.add(_indData.get(i).points.get(j));
                            }
                            spec.points = tmp;
                            _indDataForTicks.add(spec);
                        }
                    } else {
                        _indDataForTicks = null;
                    }
                    // Removing leading points needs each curve to hold at least backCalculateBars
                    // of them; otherwise remove throws and the catch below marks a data error.
                    for (int i = 0; i < _curveCount; i++) {
                        for (int j = 0; j < backCalculateBars; j++) {
                            _indData.get(i).points.remove(0);
                        }
                    }
                } else {
                    _indDataForTicks = null;
                }

                // canHaveData returning false counts as success even when every point is empty.
                if (_indData != null) {
                    if (canHaveData()) {
                        for (SeriesSpec curve : _indData) {
                            if (hasIncompleteElement(curve)) {
                                dataCalculated = true;
                                break;
                            }
                        }
                    } else {
                        dataCalculated = true;
                    }
                }

                // Curves without a single non-empty point are treated as a data error.
                if (!_dataError) {
                    _dataError = !dataCalculated;
                }

            } catch (Throwable e) {
                // Any failure, including one from the subclass, is logged and marks a data error;
                // a partly built _indData may remain.
                android.util.Log.e(getClass().getName(), "calculateData", e);

                dataCalculated = false;
                _dataError = true;
            }
        }
        return dataCalculated;
    }

    // True when the curve holds at least one non-empty point
    private boolean hasIncompleteElement(SeriesSpec curve) {
        if (curve == null || curve.points == null) {
            return false;
        }

        for (int i = 0; i < curve.points.size(); i++) {
            if (!curve.points.get(i).empty) {
                return true;
            }
        }
        return false;
    }

    public PriceField getDesiredTargetField(int setID) {
        return null;
    }

    /**
     * Untrimmed copy of the curves, kept only when the trimmed part is shorter than the warm-up;
     * non-null forces full recalculation on ticks.
     */
    private ArrayList<SeriesSpec> _indDataForTicks;
    /**
     * Computed curves, one SeriesSpec per curve; null until calculated.
     */
    private ArrayList<SeriesSpec> _indData;

    /**
     * Returns visible curves in ascending z order, equal orders kept in curve order; the list
     * holds the live SeriesSpec objects, so changes to their points, as IndicatorShifter makes,
     * affect the indicator. Example: visible z orders 2, 0, 1 give curves 1, 2, 0.
     */
    public synchronized ArrayList<SeriesSpec> getCurves() {
        ArrayList<SeriesSpec> res = new ArrayList<SeriesSpec>();
        ArrayList<Integer> resZOrders = new ArrayList<Integer>();
        if (_indData != null) {
            for (int setID = 0; setID < _indData.size(); setID++) {
                if (_indData.get(setID).isVisible()) {
                    int setZOrder = getZOrder(setID);
                    int insertIndex = 0;
                    while (insertIndex < res.size() && setZOrder > resZOrders.get(insertIndex)) {
                        insertIndex += 1;
                    }
                    if (insertIndex < res.size()) {
                        res.add(insertIndex, _indData.get(setID));
                    } else {
                        res.add(_indData.get(setID));
                    }
                    resZOrders.add(insertIndex, setZOrder);
                }
            }
        }
        return res;
    }

    /**
     * Builds an indicator by reflection from the config's class name through its public
     * no-argument constructor, then applies the config. A null config or class name gives null;
     * any failure, including a class that is not an IndicatorBase, becomes an IndicatorException.
     */
    public static IndicatorBase createIndicator(IndicatorConfig config) throws IndicatorException {
        IndicatorBase res = null;
        if (config != null && config.getInstanceClassName() != null) {
            try {
                Class indicatorClass =
                        Class.forName(config.getInstanceClassName());
                Constructor cns = indicatorClass.getConstructor();
                res = (IndicatorBase) cns.newInstance();
                res.setConfig(config);
            } catch (Throwable e) {
                throw new IndicatorException(
                        "Cannot create ChartIndicator of class: " + config.getInstanceClassName(), e);
            }
        }
        return res;
    }

    /**
     * Reads _isValid rather than isValid, so a data error does not stop ticks but forces a full
     * rebuild.
     */
    @Override
    public synchronized void tickReceived(boolean complete) {
        if (!_isValid) {
            return;
        }

        boolean recalculateAll = complete || (_indDataForTicks != null) || _dataError;
        if (_indData != null && !recalculateAll) {
            List<PriceBar> data = _dataProvider.getLastN(0);
            if (data.size() > 0) {
                // Index of the latest real bar; a negative value means none, and the tick is
                // ignored.
                int dataProviderIndex = DataSeries.lastActualIndex(data);

                if (dataProviderIndex < 0) {
                    return;
                }

                // An empty point just before the latest bar in any curve forces a full rebuild
                // instead of an in-place update.
                if (dataProviderIndex < _indData.get(0).points.size()) {
                    for (int i = 0; i < _curveCount; i++) {
                        SeriesSpec curve = _indData.get(i);
                        if (dataProviderIndex > 0 && curve.points.size() > 0) {
                            PriceBar point = curve.points.get(dataProviderIndex - 1);
                            if (point.empty) {
                                recalculateAll = true;
                                break;
                            }
                        }
                    }
                }

                // Too few bars before the latest one to cover curve 0's fetch length also forces a
                // rebuild.
                if (!recalculateAll && dataProviderIndex < getFetchLength(0)) {
                    recalculateAll = true;
                }

                if (!recalculateAll) {
                    try {
                        if (_calculateCurveByCurve) {
                            for (int i = 0; i < _curveCount; i++) {
                                PriceBar curveValue = calculateIndicatorElement(_indData, data, dataProviderIndex, i);
                                if (curveValue == null) {
                                    curveValue = PriceBar.emptyBar(data.get(dataProviderIndex).time);
                                }
                                SortedInserter.insertSorted(_indData.get(i).points, curveValue, true);
                            }
                        } else {
                            List<PriceBar> curveValues = calculateIndicatorElement(_indData, data, dataProviderIndex);
                            curveValues = fillCurveValues(data.get(dataProviderIndex).time, curveValues);
                            for (int i = 0; i < _curveCount; i++) {
                                SortedInserter.insertSorted(_indData.get(i).points, curveValues.get(i), true);
                            }
                        }
                    } catch (Throwable e) {
                        // A failed in-place update falls back to a full rebuild.
                        e.printStackTrace();
                        recalculateAll = true;
                    }
                }
            } else {
                // An empty series drops computed data, which stays cleared until the next
                // calculateData.
                clearData();
            }
        }
        if (recalculateAll) {
            calculateData(true);
        }
    }
}
