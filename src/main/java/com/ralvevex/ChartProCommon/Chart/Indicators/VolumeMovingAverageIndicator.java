/*
 * Draws a simple moving average of volume. calculateVMA averages the last n volumes, and
 * calculateIndicatorElement wraps that value into a flat bar. After a full calculation succeeds,
 * the series is shifted by the config offset. Both n and the offset come from the
 * MAIndicatorConfig, which setConfig accepts only when it was made for this class. With a non-zero
 * offset, each tick rebuilds all data instead of taking the base tick path.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VolumeMovingAverageIndicator extends IndicatorBase{
    public VolumeMovingAverageIndicator(){
        setConfig(new MAIndicatorConfig("VMA","Volume moving Average",10, true, 0, -65536, getClass().getName()));
    }
    
    public static double calculateVMA(int barIndex,List<PriceBar>data,int n){
        // Calculate VMA based on "VMA = (ELEMENT(1,BLOCK) + ELEMENT(2,BLOCK) + ... + ELEMENT(N,BLOCK))/N"
        double sum = 0.0;
        
        // When there are fewer than n bars up to barIndex, the result is 0.0; for example, n 3 at
        // index 1 gives 1-3+1 = -1.
        if(barIndex - n+1 < 0){
            return 0.0;
        }
        
        // Walks back from barIndex over exactly n bars. With n 3 at index 4 and volumes 100, 200
        // and 300 at indices 2 to 4, the sum is 600 and the result is 600/3 = 200.
        for(int i = barIndex; i >= barIndex-n+1; i--){
            // Add up all neighbors ...
            sum += data.get(i).volume;
        }
        
        return sum/n;
    }
    
    @Override
    protected boolean calculateIndicatorDataCurveByCurve(List<PriceBar>masterData){
        // The shift runs only after the base calculation reports success, so a failed pass leaves
        // the values unshifted.
        boolean ret = super.calculateIndicatorDataCurveByCurve(masterData);
        
        if(ret){
            // Shift if set in config 
            IndicatorShifter.shiftByOffset(this,(MAIndicatorConfig)getConfig());
        }
        
        return ret;
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec>parents,List<PriceBar>masterData,int barIndex,int curve){
        // Calculate the element and create a bar out of it - then return it as well
        int n = ((MAIndicatorConfig)getConfig()).getN();
        double val = calculateVMA(barIndex,masterData,n);
        
        // All four prices carry the average, the volume is 0 and the time is the source bar's.
        return new PriceBar(val,val,val,val,0.0,masterData.get(barIndex).time);
    }
    
    /**
     * Returns barIndex plus n-1, for example 14 for n 10 at index 5, which matches the n-bar
     * window that calculateVMA reads.
     */
    @Override
    protected int getFetchLength(int barIndex){
        // Get periodo oldest candle from the past 
        return barIndex + ((MAIndicatorConfig)getConfig()).getN()-1;
    }
    
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // No minimum 
        return 0;
    }
    
    @Override
    protected void initializeCurveNames(){
        setCurveNames(new ArrayList<>(Arrays.asList(getConfig().getRootName())));
    }
    
    /**
     * With n 10, indices 0 to 8 count as completed, which are the same indices where calculateVMA
     * returns 0.0.
     */
    @Override
    protected boolean isArrayCompleted(int barIndex,int mainArrayLength){
        // Completed once there are fewer than periodo bars left
        return (barIndex - ((MAIndicatorConfig)getConfig()).getN()+1 < 0);
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        // A config of the wrong type or class name is ignored and the old config is kept.
        if(config == null || !(config instanceof MAIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }
        
        setColor(((MAIndicatorConfig)config).getColor());
        super.setConfig(config);
    }
    
    @Override
    public void tickReceived(boolean createNew){
        // Calculate special shifted stuff 
        if(((MAIndicatorConfig)getConfig()).getOffset() != 0){
            // With an offset, the whole series is recalculated, so the shift is applied to fresh
            // data instead of one appended tick.
            calculateData(true);
        }else{
            super.tickReceived(createNew);
        }
    }
    
}
