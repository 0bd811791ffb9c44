/*
 * Holds the period and shift of three lines (jaw, teeth and lips) plus an up and a down color, and
 * exposes them as eight editable elements. initialize lists the six ints first and the two colors
 * last, with preference keys 0 to 7 in the same order. updateDisplayList copies the edited values
 * back by position and then calls updateName. Any reordering in initialize must be mirrored in
 * updateDisplayList, which hard-codes indexes 0 to 7.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import android.content.Context;
import android.graphics.Color;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;
import com.ralvevex.ChartProCommon.Chart.Preferences.IntPref;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;

public class GatorIndicatorConfig extends IndicatorConfig
{
	private int _jawPeriod;
	private int _jawShift;
	private int _teethPeriod;
	private int _teethShift;
	private int _lipsPeriod;
	private int _lipsShift;
	
	private int _upColor;
	private int _downColor;
	
	public GatorIndicatorConfig()
	{
		// The defaults are jaw 13 shifted by 8, teeth 8 shifted by 5 and lips 5 shifted by 3, with
		// green for up and red for down.
		this("", "", 13, 8, 8, 5, 5, 3, Color.GREEN, Color.RED, "");
	}
	
	public GatorIndicatorConfig(String name, String rootName, int jawPeriod, int jawShift, int teethPeriod, int teethShift, int lipsPeriod, int lipsShift, int upColor, int downColor, String indicatorId)
	{
		super(name, rootName, null, false, null, null, null, indicatorId);
		
		_jawPeriod = jawPeriod;
		_jawShift = jawShift;
		_teethPeriod = teethPeriod;
		_teethShift = teethShift;
		_lipsPeriod = lipsPeriod;
		_lipsShift = lipsShift;
		
		_upColor = upColor;
		_downColor = downColor;
	}
	
	public int getDownColor()
	{
		return _downColor;
	}
	
	public int getJawPeriod()
	{
		return _jawPeriod;
	}
	
	public int getJawShift()
	{
		return _jawShift;
	}
	
	public int getLipsPeriod()
	{
		return _lipsPeriod;
	}
	
	public int getLipsShift()
	{
		return _lipsShift;
	}
	
	public int getTeethPeriod()
	{
		return _teethPeriod;
	}
	
	public int getTeethShift()
	{
		return _teethShift;
	}
	
	public int getUpColor()
	{
		return _upColor;
	}
	
	@Override
	public void initialize()
	{
		Context context = ChartApplication.getAppContext();
		
		ArrayList<IndicatorElement> elementList = new ArrayList<IndicatorElement>();
		// Each line's period and shift share one label; the paired preference labels, period at
		// the even key and shift at the odd key, tell them apart.
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.jawLabel), _jawPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.jawLabel), _jawShift, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.teethLabel), _teethPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.teethLabel), _teethShift, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.lipsLabel), _lipsPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.lipsLabel), _lipsShift, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.upColorLabel), _upColor, ElementType.Color, false));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.downColorLabel), _downColor, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preferenceList = new Hashtable<Integer, PrefConfig>();
		// Keys 0, 2 and 4 take the period label and keys 1, 3 and 5 the shift label, all with
		// IntPref; keys 6 and 7 have no preference object for the colors.
		preferenceList.put(0, new PrefConfig(context.getResources().getString(StringIds.periodPrefLabel), new IntPref()));
		preferenceList.put(1, new PrefConfig(context.getResources().getString(StringIds.shiftPrefLabel), new IntPref()));
		preferenceList.put(2, new PrefConfig(context.getResources().getString(StringIds.periodPrefLabel), new IntPref()));
		preferenceList.put(3, new PrefConfig(context.getResources().getString(StringIds.shiftPrefLabel), new IntPref()));
		preferenceList.put(4, new PrefConfig(context.getResources().getString(StringIds.periodPrefLabel), new IntPref()));
		preferenceList.put(5, new PrefConfig(context.getResources().getString(StringIds.shiftPrefLabel), new IntPref()));
		preferenceList.put(6, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		preferenceList.put(7, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		
		setElements(elementList.toArray(new IndicatorElement[elementList.size()]));
		setPrefConfigs(preferenceList);
		// Indexes 0 to 5 are exactly the six Int elements; the two color elements at 6 and 7 are
		// left out.
		setElementCheckIndexes(new int[] {0, 1, 2, 3, 4, 5});
	}
	
	public void setDownColor(int downColor)
	{
		_downColor = downColor;
	}
	
	public void setJawPeriod(int jawPeriod)
	{
		_jawPeriod = jawPeriod;
	}
	
	public void setJawShift(int jawShift)
	{
		_jawShift = jawShift;
	}
	
	public void setLipsPeriod(int lipsPeriod)
	{
		_lipsPeriod = lipsPeriod;
	}
	
	public void setLipsShift(int lipsShift)
	{
		_lipsShift = lipsShift;
	}
	
	public void setTeethPeriod(int teethPeriod)
	{
		_teethPeriod = teethPeriod;
	}
	
	public void setTeethShift(int teethShift)
	{
		_teethShift = teethShift;
	}
	
	public void setUpColor(int upColor)
	{
		_upColor = upColor;
	}
	
	@Override
	public void updateDisplayList()
	{
		// The Int elements were built from int fields, so their string form, such as "13", parses
		// straight back to the same value.
		_jawPeriod = Integer.parseInt(getElements()[0].getValue().toString());
		_jawShift = Integer.parseInt(getElements()[1].getValue().toString());
		_teethPeriod = Integer.parseInt(getElements()[2].getValue().toString());
		_teethShift = Integer.parseInt(getElements()[3].getValue().toString());
		_lipsPeriod = Integer.parseInt(getElements()[4].getValue().toString());
		_lipsShift = Integer.parseInt(getElements()[5].getValue().toString());
		
		// The colors sit after all six ints, at 6 and 7, as in initialize; Color.GREEN reads back
		// as -16711936 and round-trips through parseInt.
		_upColor = Integer.parseInt(getElements()[6].getValue().toString());
		_downColor = Integer.parseInt(getElements()[7].getValue().toString());
		
		updateName();
	}
	
	@Override
	public void updateName()
	{
		// With the defaults and a root name of "Gator" this gives "Gator(13,8,8,5,5,3)"; the
		// colors are not part of the name.
		setName(getRootName() + "(" + _jawPeriod + "," + _jawShift + "," + _teethPeriod + "," + _teethShift + "," + _lipsPeriod + "," + _lipsShift + ")");
	}
}
