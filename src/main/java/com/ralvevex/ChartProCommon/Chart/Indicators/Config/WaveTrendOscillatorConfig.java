/*
 * Holds settings for an oscillator with three integer lengths, two pairs of high and low margins,
 * and three line colors. initialize turns the ten fields into an ordered array of IndicatorElement
 * objects and a preference map keyed by the same positions. updateDisplayList copies the element
 * values back into the fields by position, then rebuilds the display name with updateName. Both
 * methods rely on index order, so initialize must run first. Any reordering must change both
 * methods, the preference keys and the check indexes together.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.Chart.Preferences.MarginPrefEditor;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WaveTrendOscillatorConfig extends IndicatorConfig {
	private int _channelLength;
	private int _averageLength;
	private int _signalLength;
	/**
	 * The margin fields are doubles, stored in Number elements and edited through the shared
	 * MarginPrefEditor.
	 */
	private double _highMargin1;
	private double _lowMargin1;
	private double _highMargin2;
	private double _lowMargin2;
	/**
	 * Colors are Android ARGB ints, kept in Color elements that have no preference editor.
	 */
	private int _hgrColor;
	private int _osc1Color;
	private int _osc2Color;
	
	public int getChannelLength() {
		return _channelLength;
	}
	public void setChannelLength(int channelLength) {
		this._channelLength = channelLength;
	}
	public int getAverageLength() {
		return _averageLength;
	}
	public void setAverageLength(int averageLength) {
		this._averageLength = averageLength;
	}
	public int getSignalLength() {
		return _signalLength;
	}
	public void setSignalLength(int signalLength) {
		this._signalLength = signalLength;
	}
	public double getHighMargin1() {
		return _highMargin1;
	}
	public void setHighMargin1(double highMargin1) {
		this._highMargin1 = highMargin1;
	}
	public double getLowMargin1() {
		return _lowMargin1;
	}
	public void setLowMargin1(double lowMargin1) {
		this._lowMargin1 = lowMargin1;
	}
	public double getHighMargin2() {
		return _highMargin2;
	}
	public void setHighMargin2(double highMargin2) {
		this._highMargin2 = highMargin2;
	}
	public double getLowMargin2() {
		return _lowMargin2;
	}
	public void setLowMargin2(double lowMargin2) {
		this._lowMargin2 = lowMargin2;
	}
	public int getHgrColor() {
		return _hgrColor;
	}
	public void setHgrColor(int hgrColor) {
		this._hgrColor = hgrColor;
	}
	public int getOsc1Color() {
		return _osc1Color;
	}
	public void setOsc1Color(int osc1Color) {
		this._osc1Color = osc1Color;
	}
	public int getOsc2Color() {
		return _osc2Color;
	}
	public void setOsc2Color(int osc2Color) {
		this._osc2Color = osc2Color;
	}
	public WaveTrendOscillatorConfig(){
		// Defaults are lengths of 10, 21 and 4, margins of plus and minus 53 and plus and minus
		// 60, blue, green and red colors, and an empty name, description and group.
		this("", "", 10, 21, 4, 53.0, -53.0, 60.0, -60.0, Color.BLUE, Color.GREEN, Color.RED, "");
	}
	public WaveTrendOscillatorConfig(String name, String description,
			int channelLength, int averageLength, int signalLength,
			double highMargin1, double lowMargin1, double highMargin2,
			double lowMargin2, int hgrColor, int osc1Color, int osc2Color, String group) {
		super(name, description, null, false, null, null, null, group);
		this._channelLength = channelLength;
		this._averageLength = averageLength;
		this._signalLength = signalLength;
		this._highMargin1 = highMargin1;
		this._lowMargin1 = lowMargin1;
		this._highMargin2 = highMargin2;
		this._lowMargin2 = lowMargin2;
		this._hgrColor = hgrColor;
		this._osc1Color = osc1Color;
		this._osc2Color = osc2Color;
	}
	@Override
	public void updateName() {
		// With the defaults, the name is the root name followed by (10,21,4). Margins and colors
		// are left out of it.
		setName(this.getRootName() + 
				"(" + _channelLength + "," + _averageLength + "," + _signalLength + ")");
	}
	@Override
	public void initialize() {
		Context c = ChartApplication.getAppContext();
		List<IndicatorElement> elList = new ArrayList<IndicatorElement>();
		IndicatorElement el;
		// All seven numeric elements set useInName to true, while the three color elements set it
		// to false.
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_ChannelLength), _channelLength, ElementType.Int, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_AverageLength), _averageLength, ElementType.Int, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_SignalLength), _signalLength, ElementType.Int, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_HighMargin1), _highMargin1, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_LowMargin1), _lowMargin1, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_HighMargin2), _highMargin2, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_LowMargin2), _lowMargin2, ElementType.Number, true);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_HgrColor), _hgrColor, ElementType.Color, false);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_Osc1Color), _osc1Color, ElementType.Color, false);
		elList.add(el);
		el = new IndicatorElement(c.getResources().getString(StringIds.Param_Osc2Color), _osc2Color, ElementType.Color, false);
		elList.add(el);
		// One IntPref instance serves keys 0 to 2 and one MarginPrefEditor serves keys 3 to 6, so
		// any state held by those editors is shared across those entries.
		IntPref intPref = new IntPref();
		MarginPrefEditor mgnPref = new MarginPrefEditor();
		Hashtable<Integer, PrefConfig> prefHash = new Hashtable<Integer, PrefConfig> ();
		prefHash.put(0, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), intPref));
		prefHash.put(1, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), intPref));
		prefHash.put(2, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), intPref));
		prefHash.put(3, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), mgnPref));
		prefHash.put(4, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), mgnPref));
		prefHash.put(5, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), mgnPref));
		prefHash.put(6, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Parameter), mgnPref));
		// Color entries 7 to 9 get a null editor.
		prefHash.put(7, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		prefHash.put(8, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		prefHash.put(9, new PrefConfig(c.getResources().getString(StringIds.PrefTitle_Color), null));
		this.setElements(elList.toArray(new IndicatorElement[elList.size()]));
		this.setPrefConfigs(prefHash);
		// Lists the three length elements, at indices 0 to 2.
		this.setElementCheckIndexes(new int[]{0,1,2});
		// The no-argument constructor passes an empty group, which is not null. Only a null group
		// given to the full constructor receives this fallback group.
		if ( getGroup() == null ) setGroup(c.getString(StringIds.IndicatorGroup_Other));
	}
	@Override
	public void updateDisplayList() {
		// Fields are read in the order initialize added them. A length value whose text is not an
		// integer throws NumberFormatException.
		_channelLength = Integer.parseInt(getElements()[0].getValue().toString());
		_averageLength = Integer.parseInt(getElements()[1].getValue().toString());
		_signalLength = Integer.parseInt(getElements()[2].getValue().toString());
		// Margins are parsed as doubles, so both 53 and 53.0 are accepted.
		_highMargin1 = Double.parseDouble(getElements()[3].getValue().toString());
		_lowMargin1 = Double.parseDouble(getElements()[4].getValue().toString());
		_highMargin2 = Double.parseDouble(getElements()[5].getValue().toString());
		_lowMargin2 = Double.parseDouble(getElements()[6].getValue().toString());
		// Color text may carry a minus sign for ARGB ints with the high bit set, and parseInt
		// accepts it.
		_hgrColor = Integer.parseInt(getElements()[7].getValue().toString());
		_osc1Color = Integer.parseInt(getElements()[8].getValue().toString());
		_osc2Color = Integer.parseInt(getElements()[9].getValue().toString());
		// The name is rebuilt last so that it reflects the freshly parsed lengths.
		updateName();
	}
}
