/*
 * Holds the MACD settings: fast, slow and signal periods, the MACD, signal and histogram colors,
 * and how the signal line is averaged. initialize turns these fields into seven editable elements
 * in a fixed order, with captions and validators keyed by the same indexes. updateDisplayList
 * reads the elements back by those indexes into the fields and rebuilds the display name. The
 * element order is the contract between the two methods, so initialize must run before
 * updateDisplayList, and any reordering must change both together.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefValidator;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class MACDIndicatorConfig extends IndicatorConfig {

    private MovingAverageType _signalCalcType;
    private int _fastEma;
    private int _slowEma;
    private int _signalN;
    private int _macdColor;
    private int _signalColor;
    private int _histogramColor;
    private int _macdColorPrefResId;

    public MACDIndicatorConfig() {
        this("", "", 12, 26, 9, Color.WHITE, Color.RED, Color.LTGRAY, "");
    }

    public MACDIndicatorConfig(String name, String rootName, int fastEma, int slowEma,
                               int signalN, int macdColor, int signalColor,
                               int histogramColor, String group) {
        super(name, rootName, null, true, null, null, null, group);

        _fastEma = fastEma;
        _slowEma = slowEma;
        _signalN = signalN;
        _macdColor = macdColor;
        _signalColor = signalColor;
        _histogramColor = histogramColor;
        // The signal averaging always starts as SMA, whatever the constructor receives. Only
        // setSignalCalculationType or updateDisplayList (element 6) change it.
        _signalCalcType = MovingAverageType.SMA;
        // Caption resource for the MACD color element. It is read only in initialize, so
        // setMacdColorPrefResId must be called before initialize to take effect.
        _macdColorPrefResId = StringIds.macd_pref_desc_macd_color;
    }

    public int getFastEma() {
        return _fastEma;
    }

    public int getHistogramColor() {
        return _histogramColor;
    }

    public int getMACDColor() {
        return _macdColor;
    }

    public MovingAverageType getSignalCalculationType() {
        return _signalCalcType;
    }

    public int getSignalColor() {
        return _signalColor;
    }

    public int getSignalN() {
        return _signalN;
    }

    public int getSlowEma() {
        return _slowEma;
    }

    public void initialize() {

        String focusCaption;
        PrefValidator focusValue;
        Context context = ChartApplication.getAppContext();

        // Indexes in this list matter: 0 to 2 are the periods, 3 to 5 the colors and 6 the signal
        // averaging type, matching the prefConfigs keys and updateDisplayList.
        ArrayList<IndicatorElement> elemList = new ArrayList<IndicatorElement>();

        // configure periods and colors
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_fast_ema), _fastEma, ElementType.Int, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_slow_ema), _slowEma, ElementType.Int, true));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_signal_ema), _signalN, ElementType.Int, true));
        // Uses the overridable resource id instead of a fixed string, so another indicator can
        // reuse this layout with its own caption.
        elemList.add(new IndicatorElement(context.getResources().getString(_macdColorPrefResId), _macdColor, ElementType.Color, false));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_signal_color), _signalColor, ElementType.Color, false));
        elemList.add(new IndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_histogram_color), _histogramColor, ElementType.Color, false));


        // The codes pair with calcTypeDescriptions by position: code 0 shows the SMA text and code
        // 1 the EMA text.
        Object[] calcTypes = new Object[]{MovingAverageType.SMA.getCode(),
                MovingAverageType.EMA.getCode()
        };

        String[] calcTypeDescriptions = {context.getResources().getString(StringIds.pref_desc_sma),
                context.getResources().getString(StringIds.pref_desc_ema)
        };

        // Stores the current type as its integer code, which updateDisplayList later maps back
        // through fromCode.
        elemList.add(new EnumIndicatorElement(context.getResources().getString(StringIds.macd_pref_desc_signal_ma_type),
                _signalCalcType.getCode(), false, calcTypes, calcTypeDescriptions));

        // Keys are element indexes. The three period entries get an IntPref validator and the
        // three color entries none.
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        prefConfigs.put(0, new PrefConfig(focusCaption, new IntPref()));
        prefConfigs.put(1, new PrefConfig(focusCaption, new IntPref()));
        prefConfigs.put(2, new PrefConfig(focusCaption, new IntPref()));

        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_color);
        focusValue = null;
        prefConfigs.put(3, new PrefConfig(focusCaption, focusValue));
        prefConfigs.put(4, new PrefConfig(focusCaption, focusValue));
        prefConfigs.put(5, new PrefConfig(focusCaption, focusValue));

        // Key 6 is the averaging type element. It reuses the period caption, and focusValue is
        // still null from the color block, so it has no validator.
        focusCaption = context.getResources().getString(StringIds.chart_pref_desc_ema_period);
        prefConfigs.put(6, new PrefConfig(focusCaption, focusValue));

        // set all settings
        setElements(elemList.toArray(new IndicatorElement[elemList.size()]));
        setPrefConfigs(prefConfigs);
        // Only the three integer periods are checked. Colors and the averaging type are left out.
        setElementCheckIndexes(new int[] {0, 1, 2});
        // Sets the MACD group only when none is set, so a caller-supplied group is kept.
        if (this.getGroup() == null) {
            this.setGroup(context.getString(StringIds.indi_group_macd));
        }
    }

    public void setFastEma(int fastEma) {
        _fastEma = fastEma;
    }

    public void setHistogramColor(int histogramColor) {
        _histogramColor = histogramColor;
    }

    public void setMACDColor(int macdColor) {
        _macdColor = macdColor;
    }

    public void setMacdColorPrefResId(int rId) {
        _macdColorPrefResId = rId;
    }

    public void setSignalCalculationType(MovingAverageType signalCalcType) {
        _signalCalcType = signalCalcType;
    }

    public void setSignalColor(int signalColor) {
        _signalColor = signalColor;
    }

    /**
     * Sets the signal period, the same field that getSignalN returns and that element 2 carries.
     */
    public void setSignalL(int signalN) {
        _signalN = signalN;
    }

    public void setSlowEma(int slowEma) {
        _slowEma = slowEma;
    }

    public void updateDisplayList() {
        String signalCalcTypeDesc;
        // Each value is turned into a string and parsed. A value that is not an integer, such as
        // "12.5", throws NumberFormatException and leaves the fields assigned so far already
        // changed.
        IndicatorElement[] elements = getElements();
        _fastEma = Integer.parseInt(elements[0].getValue().toString());
        _slowEma = Integer.parseInt(elements[1].getValue().toString());
        _signalN = Integer.parseInt(elements[2].getValue().toString());
        _macdColor = Integer.parseInt(elements[3].getValue().toString());
        _signalColor = Integer.parseInt(elements[4].getValue().toString());
        _histogramColor = Integer.parseInt(elements[5].getValue().toString());

        // Element 6 is optional. When it is absent or holds an empty string, the type falls back
        // to SMA.
        signalCalcTypeDesc = elements.length > 6 ? elements[6].getValue().toString() : null;
        if (signalCalcTypeDesc != null && !signalCalcTypeDesc.isEmpty()) {
            // The code text is parsed, so "1" gives EMA and "0" gives SMA.
            _signalCalcType = MovingAverageType.fromCode(Integer.parseInt(signalCalcTypeDesc));
        } else {
            _signalCalcType = MovingAverageType.SMA;
        }

        this.updateName();
    }

    /**
     * For example, root "MACD" with periods 12, 26 and 9 gives "MACD(12,26,9)". Colors and
     * averaging type are not part of the name.
     */
    public void updateName() {
        setName(getRootName() + "(" + _fastEma + "," + _slowEma + "," + _signalN + ")");
    }

    /**
     * The integer code is the form the enum element stores and parses back.
     */
    public static enum MovingAverageType {

        SMA(0), EMA(1);

        private int code;

        private MovingAverageType(int code) {
            this.code = code;
        }

        public static MovingAverageType fromCode(int c) {
            // Any code other than 0 maps to EMA, so 2 or -1 also give EMA.
            return c == 0 ? SMA : EMA;
        }

        public int getCode() {
            return code;
        }
    }
}
