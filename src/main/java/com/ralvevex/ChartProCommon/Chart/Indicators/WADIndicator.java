package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WADIndicator extends IndicatorBase{
    public WADIndicator(){
        setCalculationDirection(false);
        setConfig(new SimpleIndicatorConfigExt("WAD","Williams accumulation/distribution",-65536,getClass().getName()));
    }
    
    /**
     * Running sum. The previous total is read back from accu, this indicator's own curve, so bars
     * must be computed in increasing index order. Close 10, previous close 9, low 8.5 and volume
     * 100 give (10-8.5)*100 = 150 plus the previous total. A close below the previous close uses
     * the max branch, which gives zero or less; an unchanged close adds nothing.
     */
    public static double calculateWAD(int barIndex,List<PriceBar>data,List<PriceBar>accu){
        // Calculate WAD via "WAD[t] = (C[t] - CLOSE_LO or CLOSE_HI)*V[t] + ACCU[t-1]"
        if(barIndex < 1){
            // Cannot calculate 0 as at least the previous bar is needed ... 
            return 0.0;
        }
        
        double val = 0.0;
        
        if(data.get(barIndex).close > data.get(barIndex-1).close){
            // Get "closeLo" value 
            val = (data.get(barIndex).close-Math.min(data.get(barIndex).low,data.get(barIndex-1).close)) * data.get(barIndex).volume;
        }else if(data.get(barIndex).close < data.get(barIndex-1).close){
            // Get "closeHi" val 
            val = (data.get(barIndex).close-Math.max(data.get(barIndex).high,data.get(barIndex-1).close)) * data.get(barIndex).volume;
        }
        
        // From the second bar on, add previous value 
        if(barIndex > 1){
            // Index 1 adds nothing because index 0 holds only the 0.0 placeholder.
            val += accu.get(barIndex-1).close;
        }
        
        return val;
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec>parents,List<PriceBar>masterData,int barIndex,int curve){
        // Calculate the element and create a bar out of it - then return it as well
        double val = calculateWAD(barIndex, masterData, parents.get(0).points);
        return new PriceBar(val,val,val,val,0.0,masterData.get(barIndex).time);
    }
    
    @Override
    protected int getFetchLength(int barIndex){
        // Get one bar from the past 
        return barIndex+1;
    }
    
    /**
     * Index 0 cannot be computed because it has no previous bar.
     */
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // The previous bar is needed 
        return 1;
    }
    
    @Override
    protected void initializeCurveNames(){
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
    
    @Override
    protected boolean isArrayCompleted(int barIndex,int mainArrayLength){
        return (barIndex >= mainArrayLength);
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        // Configs of another type or made for another class are ignored.
        if(config == null || !(config instanceof SimpleIndicatorConfigExt) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }
        
        setColor(((SimpleIndicatorConfigExt)config).getColor());
        super.setConfig(config);
    }        
}
