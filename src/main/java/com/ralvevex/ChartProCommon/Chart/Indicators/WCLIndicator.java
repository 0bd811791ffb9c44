/*
 * Computes the weighted close of each bar, (high + low + twice the close) / 4, from that bar
 * alone. The value is returned as a flat bar with zero volume and the source bar's time. No
 * earlier bars are needed, so the fetch length and the forward minimum add nothing. setConfig
 * accepts only a SimpleIndicatorConfig made for this class and copies its color before storing it.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WCLIndicator extends IndicatorBase{
    public WCLIndicator(){
        setCalculationDirection(false);
        setConfig(new SimpleIndicatorConfig("WCL","Weighted close", -65536, getClass().getName()));
    }
    
    /**
     * High 12, low 8 and close 11 give (22 + 12 + 8) / 4 = 42/4 = 10.5.
     */
    public static double calculateWCL(int barIndex,List<PriceBar>vices){
        // return "WCL = (HIGH + LOW + 2*CLOSE)/4"
        return (vices.get(barIndex).close*2+vices.get(barIndex).high+vices.get(barIndex).low)/4;
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec>parents,List<PriceBar>masterData,int barIndex,int curve){
        // Calculate the data and return it as a Pricebar ... 
        double val = calculateWCL(barIndex,masterData);
        return new PriceBar(val,val,val,val,0.0,masterData.get(barIndex).time);
    }
    
    @Override
    protected int getFetchLength(int barIndex){
        // No limit
        return barIndex;
    }
    
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // No limit 
        return 0;
    }
    
    @Override
    protected void initializeCurveNames(){
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
    
    @Override
    protected boolean isArrayCompleted(int barIndex,int mainArrayLength){
        // The calculation is done once the index reaches the array length.
        return barIndex >= mainArrayLength;
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        // A config of another type or one made for another class name is ignored.
        if(config == null || !(config instanceof SimpleIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }
        
        setColor(((SimpleIndicatorConfig)config).getColor());
        super.setConfig(config);
    }
}
