package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AlligatorIndicatorConfig extends IndicatorConfig {
    private int _jawPeriod;
    private int _jawShift;
    private int _jawColor;
    private int _teethPeriod;
    private int _teethShift;
    private int _teethColor;
    private int _lipsPeriod;
    private int _lipsShift;
    private int _lipsColor;

    public AlligatorIndicatorConfig() {
        // Defaults are jaw 13/8 in blue, teeth 8/5 in red and lips 5/3 in green, each as
        // period/shift/colour.
        this("", "", 13, 8, Color.BLUE, 8, 5, Color.RED, 5, 3, Color.GREEN, "");
    } //c'tor 1

    public AlligatorIndicatorConfig(String priceField, String applyTo, int jawPeriod, int jawShift, int jawColor, int teethPeriod, int teethShift, int teethColor, int lipsPeriod, int lipsShift, int lipsColor, String chartType
    ) {
        super(priceField, applyTo, null, false, null, null, null, chartType);
        this._jawPeriod = jawPeriod;
        this._jawShift = jawShift;
        this._jawColor = jawColor;
        this._teethPeriod = teethPeriod;
        this._teethShift = teethShift;
        this._teethColor = teethColor;
        this._lipsPeriod = lipsPeriod;
        this._lipsShift = lipsShift;
        this._lipsColor = lipsColor;
    }

    /** Gets the color of the jaw.
     * \return An integer ARGB color for the jaw band.
     */
    public int getJawColor() {
        return _jawColor;
    }

    /** Gets the jaw period for the Alligator indicator.
     * \return An integer: the jaw period for the Alligator indicator to apply.
     */
    public int getJawPeriod() {
        return _jawPeriod;
    }

    /** Gets the jaw shift for the Alligator indicator.
     * \return An integer: the shift to apply in the Alligator indicator.
     */
    public int getJawShift() {
        return _jawShift;
    }

    /** Gets the color of the lips.
     * \return An integer ARGB color for the lips band.
     */
    public int getLipsColor() {
        return _lipsColor;
    }

    /** Gets the lips period for the Alligator indicator.
     * \return An integer: the lips period for the Alligator indicator to apply.
     */
    public int getLipsPeriod() {
        return _lipsPeriod;
    }

    /** Gets the lips shift for the Alligator indicator.
     * \return An integer: the shift to apply in the Alligator indicator.
     */
    public int getLipsShift() {
        return _lipsShift;
    }

    /** Gets the color of the teeth.
     * \return An integer ARGB color for the teeth band.
     */
    public int getTeethColor() {
        return _teethColor;
    }

    /** Gets the teeth period for the Alligator indicator.
     * \return An integer: the teeth period for the Alligator indicator to apply.
     */
    public int getTeethPeriod() {
        return _teethPeriod;
    }

    /** Gets the teeth shift for the Alligator indicator.
     * \return An integer: the shift to apply in the Alligator indicator.
     */
    public int getTeethShift() {
        return _teethShift;
    }

    @Override
    /** Initializes the indicator specific element configuration and values.
      */
    public void initialize() {
        Context ctx = ChartApplication.getAppContext();
        List<IndicatorElement> elements = new ArrayList<IndicatorElement>();
        // Nine elements form three groups of period, shift and colour, in the order jaw, teeth,
        // lips. Element 3g + k is field k of group g, and both prefConfigs and updateDisplayList()
        // depend on that layout.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.JAW), _jawPeriod, ElementType.Int, true));
        // All three jaw entries share the JAW label; only the pref title below tells period, shift
        // and colour apart. The same holds for the teeth and lips groups.
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.JAW), _jawShift, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.JAW), _jawColor, ElementType.Color, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.TEETH), _teethPeriod, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.TEETH), _teethShift, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.TEETH), _teethColor, ElementType.Color, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.LIPS), _lipsPeriod, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.LIPS), _lipsShift, ElementType.Int, true));
        elements.add(new IndicatorElement(ctx.getResources().getString(StringIds.LIPS), _lipsColor, ElementType.Color, true));
        Hashtable<Integer, PrefConfig> prefConfigs = new Hashtable<Integer, PrefConfig>();
        // Keys 0 to 8 mirror the element indexes, with the period, shift and colour titles
        // repeated for each group.
        prefConfigs.put(0, new PrefConfig(ctx.getResources().getString(StringIds.PERIOD_TITLE), new IntPref()));
        prefConfigs.put(1, new PrefConfig(ctx.getResources().getString(StringIds.SHIFT_TITLE), new IntPref()));
        prefConfigs.put(2, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(3, new PrefConfig(ctx.getResources().getString(StringIds.PERIOD_TITLE), new IntPref()));
        prefConfigs.put(4, new PrefConfig(ctx.getResources().getString(StringIds.SHIFT_TITLE), new IntPref()));
        prefConfigs.put(5, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        prefConfigs.put(6, new PrefConfig(ctx.getResources().getString(StringIds.PERIOD_TITLE), new IntPref()));
        prefConfigs.put(7, new PrefConfig(ctx.getResources().getString(StringIds.SHIFT_TITLE), new IntPref()));
        prefConfigs.put(8, new PrefConfig(ctx.getResources().getString(StringIds.PREF_COLOR_TITLE), null));
        this.setElements(elements.toArray(new IndicatorElement[elements.size()]));
        this.setPrefConfigs(prefConfigs);
        // The colour slots 2, 5 and 8 are left out, so only the periods and shifts are listed.
        this.setElementCheckIndexes(new int[]{
                0,
                1,
                3,
                4,
                6,
                7
        });
    }

    public void setJawColor(int color) {
        _jawColor = color;
    }

    /** Sets the jaw period for the Alligator indicator.
     * \param period An integer: the jaw period for the Alligator indicator to apply.
     */
    public void setJawPeriod(int period) {
        _jawPeriod = period;
    }

    /** Sets the jaw shift for the Alligator indicator.
     * \param period An integer: the shift to apply in the Alligator indicator.
     */
    public void setJawShift(int period) {
        _jawShift = period;
    }

    public void setLipsColor(int color) { // lips
        _lipsColor = color;
    }

    /** Sets the lips period for the Alligator indicator.
     * \param period An integer: the lips period for the Alligator indicator to apply.
     */
    public void setLipsPeriod(int period) {
        _lipsPeriod = period;
    }

    /** Sets the lips shift for the Alligator indicator.
     * \param period An integer: the shift to apply in the Alligator indicator.
     */
    public void setLipsShift(int period) {
        _lipsShift = period;
    }

    /** Sets the teeth band color.
     * \param color An integer: the color to apply to the teeth band.
     */
    public void setTeethColor(int color) {
        _teethColor = color;
    }

    /** Sets the teeth band period.
     * \param period An integer: the period to apply to the teeth band.
     */
    public void setTeethPeriod(int period) {
        _teethPeriod = period;
    }

    /** Sets the teeth band shift.
     * \param period An integer: the shift to apply to the teeth band.
     */
    public void setTeethShift(int period) {
        _teethShift = period;
    }

    @Override
    public void updateDisplayList() {
        // Fields are read by fixed position. A value that fails to parse throws midway, which
        // leaves the earlier bands updated and the name unchanged.
        _jawPeriod = Integer.parseInt(this.getElements()[0].getValue().toString());
        _jawShift = Integer.parseInt(this.getElements()[1].getValue().toString());
        _jawColor = Integer.parseInt(this.getElements()[2].getValue().toString());
        _teethPeriod = Integer.parseInt(this.getElements()[3].getValue().toString());
        _teethShift = Integer.parseInt(this.getElements()[4].getValue().toString());
        _teethColor = Integer.parseInt(this.getElements()[5].getValue().toString());
        _lipsPeriod = Integer.parseInt(this.getElements()[6].getValue().toString());
        _lipsShift = Integer.parseInt(this.getElements()[7].getValue().toString());
        _lipsColor = Integer.parseInt(this.getElements()[8].getValue().toString());
        this.updateName();
    }

    @Override
    /** Updates the name label based on the indicator parameters.
     */
    public void updateName() {
        // The label lists periods and shifts but no colours; the defaults give rootName +
        // "(13,8,8,5,5,3)".
        this.setName(
                this.getRootName() + "(" + _jawPeriod + "," + _jawShift + "," + _teethPeriod + "," + _teethShift + "," + _lipsPeriod + "," + _lipsShift + ")"
        );
    }
}
