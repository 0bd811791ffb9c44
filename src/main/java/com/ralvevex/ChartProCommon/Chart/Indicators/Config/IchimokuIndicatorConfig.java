/*
 * Holds three periods and five line colors and exposes them as eight editable elements, with
 * periods at 0 to 2 and colors at 3 to 7. Preference keys 0 to 7 follow the same order, and
 * updateDisplayList reads the edited values back by those positions before rebuilding the name.
 * initialize also assigns a default group only when none is set, so a group given earlier survives
 * repeated calls.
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

public class IchimokuIndicatorConfig extends IndicatorConfig
{
	private int _tenkanSenPeriod;
	private int _kijunSenPeriod;
	private int _senkouSpanBPeriod;
	
	/**
	 * There are five colors but only three periods: senkou span A and chikou span have a color and
	 * no period stored here.
	 */
	private int _tenkanSenColor;
	private int _kijunSenColor;
	private int _senkouSpanAColor;
	private int _senkouSpanBColor;
	private int _chikouSpanColor;
	
	public IchimokuIndicatorConfig()
	{
		// The defaults are periods 9, 26 and 52, with blue, yellow, green, red and magenta for the
		// five colors in constructor order.
		this("", "", 9, 26, 52, Color.BLUE, Color.YELLOW, Color.GREEN, Color.RED, Color.MAGENTA, "");
	}
	
	public IchimokuIndicatorConfig(String name, String rootName, int tenkanSenPeriod, int kijunSenPeriod, int senkouSpanBPeriod, int tenkanSenColor, int kijunSenColor, int senkouSpanAColor, int senkouSpanBColor, int chikouSpanColor, String indicatorId)
	{
		super(name, rootName, null, false, null, null, null, indicatorId);
		
		_tenkanSenPeriod = tenkanSenPeriod;
		_kijunSenPeriod = kijunSenPeriod;
		_senkouSpanBPeriod = senkouSpanBPeriod;
		
		_tenkanSenColor = tenkanSenColor;
		_kijunSenColor = kijunSenColor;
		_senkouSpanAColor = senkouSpanAColor;
		_senkouSpanBColor = senkouSpanBColor;
		_chikouSpanColor = chikouSpanColor;
	}
	
	public int getChikouSpanColor()
	{
		return _chikouSpanColor;
	}
	
	public int getKijunSenColor()
	{
		return _kijunSenColor;
	}
	
	public int getKijunSenPeriod()
	{
		return _kijunSenPeriod;
	}
	
	public int getSenkouSpanAColor()
	{
		return _senkouSpanAColor;
	}
	
	public int getSenkouSpanBColor()
	{
		return _senkouSpanBColor;
	}
	
	public int getSenkouSpanBPeriod()
	{
		return _senkouSpanBPeriod;
	}
	
	public int getTenkanSenColor()
	{
		return _tenkanSenColor;
	}
	
	public int getTenkanSenPeriod()
	{
		return _tenkanSenPeriod;
	}
	
	@Override
	public void initialize()
	{
		Context context = ChartApplication.getAppContext();
		
		ArrayList<IndicatorElement> elementList = new ArrayList<IndicatorElement>();
		// The period and color of one line reuse a single label; for example, the tenkan-sen label
		// appears at index 0 for the period and again at index 3 for the color.
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.tenkanSenLabel), _tenkanSenPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.kijunSenLabel), _kijunSenPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.senkouSpanBLabel), _senkouSpanBPeriod, ElementType.Int, true));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.tenkanSenLabel), _tenkanSenColor, ElementType.Color, false));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.kijunSenLabel), _kijunSenColor, ElementType.Color, false));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.senkouSpanALabel), _senkouSpanAColor, ElementType.Color, false));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.senkouSpanBLabel), _senkouSpanBColor, ElementType.Color, false));
		elementList.add(new IndicatorElement(context.getResources().getString(StringIds.chikouSpanLabel), _chikouSpanColor, ElementType.Color, false));
		
		Hashtable<Integer, PrefConfig> preferenceList = new Hashtable<Integer, PrefConfig>();
		// All three periods use IntPref under the number label, while the five color keys 3 to 7
		// carry no preference object.
		preferenceList.put(0, new PrefConfig(context.getResources().getString(StringIds.numberPrefLabel), new IntPref()));
		preferenceList.put(1, new PrefConfig(context.getResources().getString(StringIds.numberPrefLabel), new IntPref()));
		preferenceList.put(2, new PrefConfig(context.getResources().getString(StringIds.numberPrefLabel), new IntPref()));
		preferenceList.put(3, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		preferenceList.put(4, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		preferenceList.put(5, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		preferenceList.put(6, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		preferenceList.put(7, new PrefConfig(context.getResources().getString(StringIds.colorPrefLabel), null));
		
		setElements(elementList.toArray(new IndicatorElement[elementList.size()]));
		setPrefConfigs(preferenceList);
		// Only the three period indexes are passed here, and none of the color indexes 3 to 7.
		setElementCheckIndexes(new int[] {0, 1, 2});
		
		// Checking for null first keeps any group set before initialize instead of overwriting it
		// with the localized default group name.
		if (getGroup() == null)
			setGroup(context.getString(StringIds.ichimokuGroup));
	}
	
	public void setChikouSpanColor(int chikouSpanColor)
	{
		_chikouSpanColor = chikouSpanColor;
	}
	
	public void setKijunSenColor(int kijunSenColor)
	{
		_kijunSenColor = kijunSenColor;
	}
	
	public void setKijunSenPeriod(int kijunSenPeriod)
	{
		_kijunSenPeriod = kijunSenPeriod;
	}
	
	public void setSenkouSpanAColor(int senkouSpanAColor)
	{
		_senkouSpanAColor = senkouSpanAColor;
	}
	
	public void setSenkouSpanBColor(int senkouSpanBColor)
	{
		_senkouSpanBColor = senkouSpanBColor;
	}
	
	public void setSenkouSpanBPeriod(int senkouSpanBPeriod)
	{
		_senkouSpanBPeriod = senkouSpanBPeriod;
	}
	
	public void setTenkanSenColor(int tenkanSenColor)
	{
		_tenkanSenColor = tenkanSenColor;
	}
	
	public void setTenkanSenPeriod(int tenkanSenPeriod)
	{
		_tenkanSenPeriod = tenkanSenPeriod;
	}
	
	@Override
	public void updateDisplayList()
	{
		// These indexes must match initialize: periods at 0 to 2, then colors in the order
		// tenkan-sen, kijun-sen, senkou span A, senkou span B and chikou span.
		_tenkanSenPeriod = Integer.parseInt(getElements()[0].getValue().toString());
		_kijunSenPeriod = Integer.parseInt(getElements()[1].getValue().toString());
		_senkouSpanBPeriod = Integer.parseInt(getElements()[2].getValue().toString());
		
		_tenkanSenColor = Integer.parseInt(getElements()[3].getValue().toString());
		_kijunSenColor = Integer.parseInt(getElements()[4].getValue().toString());
		_senkouSpanAColor = Integer.parseInt(getElements()[5].getValue().toString());
		_senkouSpanBColor = Integer.parseInt(getElements()[6].getValue().toString());
		_chikouSpanColor = Integer.parseInt(getElements()[7].getValue().toString());
		
		updateName();
	}
	
	@Override
	public void updateName()
	{
		// Only the periods form the name, so the defaults with a root name of "Ichimoku" give
		// "Ichimoku(9,26,52)".
		setName(getRootName() + "(" + _tenkanSenPeriod + "," + _kijunSenPeriod + "," + _senkouSpanBPeriod + ")");
	}
}
