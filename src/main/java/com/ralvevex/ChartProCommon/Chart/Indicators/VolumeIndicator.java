/*
 * Supplies a background volume histogram in which each element is the source bar returned
 * unchanged. The curve is drawn as bars on the volume field with a fixed minimum of zero. Each bar
 * takes the up or down color from the config by comparing its close with its open. The constructor
 * sets the scale factor, the background flag and the curve fraction, then hands a
 * VolumeIndicatorConfig to setConfig, which copies the up color into the indicator color before
 * the base class stores the config.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VolumeIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.PriceField;
import app.chart.SeriesSpec;
import app.chart.SeriesType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VolumeIndicator extends IndicatorBase{
    private final float VOLUME_SCALE_FACTOR = 0.3f;
    
    public VolumeIndicator(){
        setScaleFactor(VOLUME_SCALE_FACTOR);
        setPutInBackgroundFlag(true);
        setCurveFractions(new ArrayList<>(Arrays.asList(Integer.MIN_VALUE)));
        // Up color green, down color red
        setConfig(new VolumeIndicatorConfig("Volume","Volume",-16711936, -65536, getClass().getName()));
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec> parents, List<PriceBar> masterData, int barIndex, int curve){
        // No arithmetic is done here: the element is the master bar at the same index, so the
        // volume and all prices pass through as they are.
        return masterData.get(barIndex);
    }
    
    @Override
    public Integer getColorOverride(int barIndex, List<PriceBar> data, int currentCurve){
        VolumeIndicatorConfig config = (VolumeIndicatorConfig)getConfig();
        PriceBar bar = data.get(barIndex);
        
        // The down color is used only when close is strictly below open, so an unchanged bar such
        // as open 10 and close 10 takes the up color. The cast holds because setConfig rejects
        // every other config type.
        return bar.close < bar.open ? config.getDownColor() : config.getUpColor();
    }
    
    @Override
    protected SeriesType getCurveType(int curve){
        // Volume is drawn as a bar chart 
        return SeriesType.Bar;
    }
    
    @Override
    public PriceField getDesiredTargetField(int curve){
        // Works on volume
        return PriceField.Volume;
    }
    
    @Override
    protected int getFetchLength(int barIndex){
        // No additional bars from the past needed 
        return barIndex;
    }
    
    @Override
    public double getFixedMinValue(){
        // Min of volume is always 0 
        return 0.0;
    }
    
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // No lower limit for calculation 
        return 0;
    }
    
    @Override
    protected void initializeCurveNames(){
        // Single curve named after the config
        IndicatorConfig config = (VolumeIndicatorConfig)getConfig();
        
        // Without a config, the curve names are left as they are.
        if(config == null){
            return;
        }
        
        setCurveNames(new ArrayList<>(Arrays.asList(config.getRootName())));
    }
    
    @Override
    protected boolean isArrayCompleted(int barIndex, int mainArrayLength){
        // Completion depends only on the index going below zero, not on the array length.
        return barIndex < 0;
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        // A null config, another config type or a config made for a different class name is
        // ignored, and the current config stays in place.
        if(config == null || !(config instanceof VolumeIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }
        
        // The indicator color is taken from the up color before the base class stores the config.
        setColor(((VolumeIndicatorConfig)config).getUpColor());
        super.setConfig(config);
    }
}
