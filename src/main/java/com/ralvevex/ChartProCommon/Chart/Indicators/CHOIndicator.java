/*
 * Computes the Chaikin oscillator as the difference between a fast and a slow exponential average
 * of the accumulation/distribution line. Curve 0 holds the A/D values, and curve 1 holds
 * DifferencePoint values that carry both averages so the next bar can continue from them. The
 * first value of curve 1 is seeded from simple averages, and later values advance through
 * MACDIndicator.calculateMACD. setConfig checks that the fast period is below the slow one before
 * it stores the smoothing factors these calculations use.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import android.graphics.Color;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHOIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.List;

import app.chart.SeriesSpec;

/**
 * Класс технического индикатора Chaikin Oscillator
 */
public class CHOIndicator extends IndicatorBase {

    //region Закрытые данные
    private double _fastEmaP;
    /**
     * Each smoothing factor is 2/(period+1). With the default periods 3 and 10 this gives 0.5 and
     * 2/11 ≈ 0.18. Both are set only by a setConfig call that accepts the config.
     */
    private double _slowEmaP;
    //endregion

    //region Конструктор
    public CHOIndicator() {
        super();
        setCalculationDirection(false);
        // Two curves: the A/D line and the oscillator.
        setCurveCount(2);

        // The defaults are 3 for the fast period and 10 for the slow one. Since fast < slow,
        // construction passes the check in setConfig and sets the smoothing factors.
        setConfig(new CHOIndicatorConfig(
                "CHO",
                "Chaikin oscillator",
                3,
                10,
                Color.RED,
                getClass().getName()));
    }

    //endregion

    //region Защищённые методы
    protected double getFastEmaP() {
        return _fastEmaP;
    }

    protected double getSlowEmaP() {
        return _slowEmaP;
    }

    //endregion

    //region Переопределённые методы

    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> enclosingDatasets, List<PriceBar> ddm, int componentPos, int elementPos) {
        CHOIndicatorConfig cfg = (CHOIndicatorConfig) getConfig();
        PriceBar ret = null;

        switch (elementPos) {
            case 0: {
                //AD
                double val = ADIndicator.calculateAD(componentPos, ddm, enclosingDatasets.get(elementPos).points);
                // The A/D value is computed from the price bars and from this curve's own earlier
                // points, which are passed in as dataset 0.
                ret = new PriceBar(val, val, val, val, 0D, ddm.get(componentPos).time);
                break;
            }
            case 1: {
                //CHO
                if (componentPos >= cfg.getSlowEma()-1) {
                    // The first computed position, slowEma-1, has no previous point and takes the
                    // seeding branch. Later positions cast the previous curve-1 point to
                    // DifferencePoint so the averages can continue from it.
                    DifferencePoint prevPoint =
                            componentPos > cfg.getSlowEma()-1 ? (DifferencePoint) enclosingDatasets.get(elementPos).points.get(componentPos-1) : null;
                    if (prevPoint == null) {
                        // The slow seed is the plain average of the last slowEma A/D values.
                        double slowSma = SMAIndicator.calculateSMA(
                                componentPos,
                                enclosingDatasets.get(0).points,
                                cfg.getSlowEma());
                        // The fast seed is a plain average of fastEma values that ends
                        // slowEma-fastEma bars earlier. The loop below then carries it forward to
                        // componentPos.
                        double fastEma = SMAIndicator.calculateSMA(
                                componentPos-(cfg.getSlowEma()-cfg.getFastEma()),
                                enclosingDatasets.get(0).points,
                                cfg.getFastEma());
                        // Example with fast 3, slow 10 and componentPos 9: the seed averages
                        // positions 0–2, and the loop applies EMA steps at positions 3 through 9.
                        for (int i=0; i<cfg.getSlowEma()-cfg.getFastEma(); i++) {
                            fastEma = EMAIndicator.calculateEMA(
                                    componentPos-(cfg.getSlowEma()-cfg.getFastEma())+1+i,
                                    enclosingDatasets.get(0).points,
                                    _fastEmaP,
                                    fastEma);
                        }
                        // Both EMAs now end at componentPos and are its first values.
                        ret = new DifferencePoint(fastEma, slowSma, null);
                        // The bar is stamped with the price bar's time.
                        ret.time = ddm.get(componentPos).time;
                    } else {
                        // After the seed, each bar continues both averages from the previous
                        // point's two stored values, using the fast and slow factors.
                        ret = MACDIndicator.calculateMACD(
                                componentPos,
                                enclosingDatasets.get(0).points,
                                _fastEmaP,
                                _slowEmaP,
                                prevPoint.getCurrent(),
                                prevPoint.getPrevious());
                        ret.time = ddm.get(componentPos).time;
                    }
                }
                break;
            }
        }
        return ret;
    }

    @Override
    protected int getFetchLength(int displaySize) {
        // The slowEma-1 extra bars cover the warm-up before the first oscillator value. With the
        // defaults the fetch length is displaySize + 9.
        return displaySize + ((CHOIndicatorConfig) getConfig()).getSlowEma()-1;
    }

    @Override
    protected int getForwardDirectionMinValue(int totalCurves) {
        return 0;
    }

    @Override
    protected void initializeCurveNames() {
        ArrayList<String> cName = new ArrayList<>();
        cName.add("AUX1");
        cName.add(getConfig().getRootName());
        setCurveNames(cName);
    }

    @Override
    protected boolean isArrayCompleted(int index, int size) {
        return index >= size;
    }

    @Override
    protected boolean isCurveVisible(int position) {
        // Only the oscillator is visible. The A/D helper curve at position 0 is hidden.
        return position > 0;
    }

    @Override
    public void setConfig(IndicatorConfig config) {
        // Configs of another type or for another class are ignored.
        if ((config != null) && (config instanceof CHOIndicatorConfig) && (config.getInstanceClassName().compareTo(this.getClass().getName()) == 0)) {
            CHOIndicatorConfig cfg = (CHOIndicatorConfig) config;
            // A fast period equal to or above the slow one marks the indicator invalid and shows a
            // short message. The colours, factors and base config are then left as they were.
            // Example: fast 10, slow 3 is rejected.
            if (cfg.getFastEma() >= cfg.getSlowEma()) {
                setIsValid(false);
                AppHelper.showToastResource(StringIds.L4, Toast.LENGTH_SHORT);
            } else {
                ArrayList<Integer> _colors = new ArrayList<>();
                _colors.add(Color.TRANSPARENT);
                _colors.add(cfg.getColor());
                setColors(_colors);

                ArrayList<Integer> _cf = new ArrayList<>();
                for (int i=0; i<getCurveCount(); i++) {
                    _cf.add(0);
                }
                setCurveFractions(_cf);

                // The smoothing factors are stored before super.setConfig, so they already exist
                // for the new periods when it runs.
                _fastEmaP = 2D/(cfg.getFastEma()+1);
                _slowEmaP = 2D/(cfg.getSlowEma()+1);

                super.setConfig(config);
            }
        }
    }

    //endregion
}
