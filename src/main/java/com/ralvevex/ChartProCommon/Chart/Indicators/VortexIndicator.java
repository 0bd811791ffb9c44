package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VortexIndicatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.SeriesSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Three curves: curve 0 holds the TR summed over n bars and stays hidden; curves 1 and 2 divide by
 * it through parents.get(0).
 */
public class VortexIndicator extends IndicatorBase{
    public VortexIndicator(){
        setCalculationDirection(false);
        setCurveCount(3);
        setConfig(new VortexIndicatorConfig("VI","Vortex",14,-16711936,-65536, getClass().getName()));
    }
    
    /**
     * Requires barIndex > n because the loop reads bar barIndex-n as the previous bar of the
     * oldest term. With n=14 the first value is at index 15. NaN means no point is drawn.
     */
    public static double calculateVIMinus(List<PriceBar>vices,List<PriceBar>trs,int barIndex,int n){
        if(barIndex <= n){
            return Double.NaN;
        }
        
        // Calculate VI- based on "VI-(N) = SUM(i=1..N)(ABS(LOW(i)-HIGH(i-1)) / TR(i)" 
        double sum = 0.0;
        
        for(int i = 0; i < n; i++){
            // Add up all neighbors including me ... 
            sum += Math.abs(vices.get(barIndex-i).low-vices.get(barIndex-i-1).high);
        }        

         // Avoid division by zero
        return (Math.abs(trs.get(barIndex).close) > 0.0) ? sum/trs.get(barIndex).close : Double.NaN;
    }
    
    /**
     * Same window and NaN rules as calculateVIMinus.
     */
    public static double calculateVIPlus(List<PriceBar>vices,List<PriceBar>trs,int barIndex,int n){
        if(barIndex <= n){
            return Double.NaN;
        }
        
        // Calculate VI+ based on "VI+(N) = SUM(i=1..N)(ABS(HIGH(i)-LOW(i-1)) / TR(i)" 
        double sum = 0.0;
        
        for(int i = 0; i < n; i++){
            // Add up all neighbors including me ... 
            sum += Math.abs(vices.get(barIndex-i).high-vices.get(barIndex-i-1).low);
        }        

        // Avoid division by zero
        return (Math.abs(trs.get(barIndex).close) > 0.0) ? sum/trs.get(barIndex).close : Double.NaN;
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec>parents,List<PriceBar>masterData,int barIndex,int curve){
        // Calculate the data and return it as a Pricebar ... 
        int n = ((VortexIndicatorConfig)getConfig()).getN();
        double val;
        
        switch(curve){
            case 0:
                // TR based on "TR[t] = MAX(H[t] - L[t], ABS(H[t] - C[t-1]), ABS(L[t] - C[t-1])"
                val = 0.0;
                
                // Sums TR over bars barIndex-n+1 through barIndex.
                for(int i = 0; i < n; i++){
                    // Add up all neighbors including me ... 
                    val += TRIndicator.calculateTR(barIndex-i, masterData);
                }                
                
                // Done 
                break;
                
            case 1: // VI+
                val = calculateVIPlus(masterData, parents.get(0).points, barIndex, n);
                break;
                
            case 2: // VI-
                val = calculateVIMinus(masterData, parents.get(0).points, barIndex, n);
                break;
                
            default:
                val = Double.NaN;
        }
        
        // Return as bar, if calculated ... 
        return !Double.isNaN(val) ? new PriceBar(val,val,val,val,0.0,masterData.get(barIndex).time) : null;
    }
    
    @Override
    protected int getFetchLength(int barIndex){
        // Get from the past
        return barIndex + ((VortexIndicatorConfig)getConfig()).getN()+1;
    }
    
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // First index where both VI curves can return a value, since they need barIndex > n.
        return ((VortexIndicatorConfig)getConfig()).getN()+1;
    }
    
    @Override
    protected void initializeCurveNames(){
        setCurveNames(new ArrayList<>(Arrays.asList("TR","VI+","VI-")));
    }
    
    @Override
    protected boolean isArrayCompleted(int barIndex,int mainArrayLength){
        return (barIndex >= mainArrayLength);
    }
    
    @Override
    protected boolean isCurveVisible(int curve){
        // We do not show the first curve which is solely an internal calculation feed for the other curves ... 
        return curve > 0;
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        if(config == null || !(config instanceof VortexIndicatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }
        
        // Set data
        ArrayList<Integer>colors = new ArrayList<>();
        
        // The internal TR line will not be shown 
        colors.add(0);
        colors.add(((VortexIndicatorConfig)config).getPositiveColor());
        colors.add(((VortexIndicatorConfig)config).getNegativeColor());
        setColors(colors);
        
        // Same curve fraction for every curve 
        ArrayList<Integer>curDraws = new ArrayList<>();
        
        // Uses the curve count of 3, which the constructor sets before calling setConfig.
        for(int i = 0; i < getCurveCount(); i++){
            curDraws.add(2);
        }
        
        setCurveFractions(curDraws);
        
        // Finally inherit 
        super.setConfig(config);
    }        
}
