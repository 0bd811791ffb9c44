/*
 * Builds a wave trend oscillator as eight chained curves. At each bar, a curve reads
 * lower-numbered curves at that bar from parents, and each smoothed curve also reads its own value
 * at the previous bar, so curves depend on the order in which curves and bars are filled. Curves 0
 * to 4 are hidden helpers: typical price, ESA, absolute deviation, smoothed deviation and raw TCI.
 * Curves 5 to 7 show the smoothed TCI, its signal and their difference as a histogram. Each
 * smoothed curve starts with an SMA seed once enough earlier values exist and then continues as an
 * EMA, using factors that setConfig derives from the config lengths.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators;

import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.WaveTrendOscillatorConfig;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import app.chart.IndexedValue;
import app.chart.SeriesSpec;
import app.chart.SeriesType;

import java.util.ArrayList;
import java.util.List;

public class WTOscillatorIndicator extends IndicatorBase{
    /**
     * EMA factor 2/(channel length + 1), for example 2/11 ≈ 0.18 for a length of 10. It is set in
     * setConfig and used by curves 1 and 3.
     */
    private double _channelP;
    /**
     * Uses the same formula over the average length and is used only by curve 5.
     */
    private double _averageP;
    
    public WTOscillatorIndicator(){
        setCalculationDirection(false);
        // Must run before setConfig, whose curve fraction loop is sized by getCurveCount.
        setCurveCount(8);
        setConfig(new WaveTrendOscillatorConfig("WT","Wave trend oscillator",10,21,4,53.0,-53.0,60.0,-60.0,-16776961,-16711936,-65536,getClass().getName()));
    }
    
    @Override
    protected PriceBar calculateIndicatorElement(ArrayList<SeriesSpec>parents,List<PriceBar>masterData,int barIndex,int curve){
        // Calculate the data and return it as a Pricebar ... 
        double val;
        WaveTrendOscillatorConfig config = (WaveTrendOscillatorConfig)getConfig();
        
        switch(curve){
            case 0:
                // TYP
                val = TypIndicator.calculateTyp(barIndex,masterData);
                break;
                
            // ESA of the typical price is NaN until index C-1 (C being the channel length). At
            // that index the SMA of the typical price over indices 0 to C-1 seeds it, and later
            // bars continue the EMA from curve 1's own previous value; with C 10 the seed is at
            // index 9.
            case 1:
                // ESA
                if(barIndex < config.getChannelLength()-1){
                    // Not enough data, skip 
                    val = Double.NaN;
                }else if(barIndex == config.getChannelLength()-1){
                    // Firt time - use SMA
                    val = SMAIndicator.calculateSMA(barIndex,parents.get(0).points,config.getChannelLength());
                }else{
                    // EMA
                    val = EMAIndicator.calculateEMA(barIndex,parents.get(0).points,_channelP,parents.get(1).points.get(barIndex-1).close);
                }
                break;
                
            // The deviation exists from the first ESA bar on, which is index C-1.
            case 2:
                // lastD
                if(barIndex < config.getChannelLength()-1){
                    // No enough data 
                    val = Double.NaN;
                }else{
                    // Absolute deviation of TYP from ESA 
                    val = Math.abs(parents.get(0).points.get(barIndex).close-parents.get(1).points.get(barIndex).close);
                }
                break;
                
            // D needs C deviation values, and those start at index C-1, so the first full window
            // ends at 2(C-1), for example 18 for C 10, which is where the SMA seed is placed.
            case 3:
                // D
                if(barIndex < 2*(config.getChannelLength()-1)){
                    // No enough data 
                    val = Double.NaN;
                }else if(barIndex == 2*(config.getChannelLength()-1)){
                    // First time - use SMA
                    val = SMAIndicator.calculateSMA(barIndex,parents.get(2).points,config.getChannelLength());
                }else{
                    // EMA 
                    val = EMAIndicator.calculateEMA(barIndex,parents.get(2).points,_channelP,parents.get(3).points.get(barIndex-1).close);
                }
                break;
                
            case 4:
                // TCI without average 
                if(barIndex < 2*(config.getChannelLength()-1)){
                    // No enough data 
                    val = Double.NaN;
                }else{
                    // TCI 
                    double d = parents.get(3).points.get(barIndex).close;
                    // Raw TCI is (TYP - ESA) / (0.015 * D), or 0 when D is 0, so there is no
                    // division by zero. For example, TYP 105, ESA 100 and D 2 give 5/0.03 ≈ 166.7.
                    val = (d != 0.0) ? (parents.get(0).points.get(barIndex).close-parents.get(1).points.get(barIndex).close)/(0.015 * d) : 0.0;
                }
                break;
                
            // Smoothing needs A raw TCI values (A being the average length) starting at 2(C-1), so
            // the seed is at 2(C-1)+A-1; C 10 and A 21 put it at 38.
            case 5:
                // TCI 
                if(barIndex < 2*(config.getChannelLength()-1)+(config.getAverageLength()-1)){
                    // No enough data 
                    val = Double.NaN;
                }else if(barIndex == 2*(config.getChannelLength()-1)+(config.getAverageLength()-1)){
                    // First time - use SMA
                    val = SMAIndicator.calculateSMA(barIndex,parents.get(4).points,config.getAverageLength());                    
                }else{
                    // EMA 
                    val = EMAIndicator.calculateEMA(barIndex,parents.get(4).points,_averageP, parents.get(5).points.get(barIndex-1).close);                    
                }
                break;
                
            // The signal is a plain SMA of S smoothed TCI values (S being the signal length), so
            // it first appears S-1 bars after the TCI seed, for example at 41 for S 4 with the
            // numbers above.
            case 6:
                // SIGNAL 
                if(barIndex < 2*(config.getChannelLength()-1)+(config.getAverageLength()-1)+(config.getSignalLength()-1)){
                    // No enough data 
                    val = Double.NaN;
                }else{
                    // Plain SMA
                    val = SMAIndicator.calculateSMA(barIndex,parents.get(5).points,config.getSignalLength());
                }
                break;
                
            // The histogram is TCI minus signal and starts at the same index as the signal.
            case 7:
                 // HIST 
                if(barIndex < 2*(config.getChannelLength()-1)+(config.getAverageLength()-1)+(config.getSignalLength()-1)){
                    // No enough data 
                    val = Double.NaN;
                }else{
                    // Diffrence
                    val = parents.get(5).points.get(barIndex).close-parents.get(6).points.get(barIndex).close;
                }
                break;
                
                
            default:
                // Unknown 
                return null;
        }
        
        // Create object or return null ...         
        return !Double.isNaN(val) ? new PriceBar(val,val,val,val,0.0,masterData.get(barIndex).time) : null;
    }
    
    @Override
    protected SeriesType getCurveType(int curve){
        // Only curve 7, the histogram, is drawn as bars.
        return (curve != 7) ? SeriesType.Line : SeriesType.Bar;
    }
    
    @Override
    protected int getFetchLength(int barIndex){
        WaveTrendOscillatorConfig config = (WaveTrendOscillatorConfig)getConfig();
        // Requests the whole warm-up chain: with C 10, A 21 and S 4 this is barIndex + 18 + 20 + 3
        // = barIndex + 41.
        return barIndex + 2*(config.getChannelLength()-1)+(config.getAverageLength()-1)+(config.getSignalLength()-1);
    }
    
    @Override
    protected int getForwardDirectionMinValue(int mainArrayLength){
        // No min
        return 0;
    }
    
    @Override
    public ArrayList<IndexedValue> getStaticLines(){
        // Margins
        ArrayList<IndexedValue>vices = new ArrayList<>();
        
        WaveTrendOscillatorConfig config = (WaveTrendOscillatorConfig)getConfig();
        
        // Adds four fixed horizontal lines at the config's two high and two low margins, all built
        // with the same first argument.
        vices.add(new IndexedValue(-256,config.getHighMargin1()));
        vices.add(new IndexedValue(-256,config.getLowMargin1()));
        vices.add(new IndexedValue(-256,config.getHighMargin2()));
        vices.add(new IndexedValue(-256,config.getLowMargin2()));
        return vices;
    }
    
    /**
     * Reverses the order, so curve 0 gets 8 and curve 7 gets 1.
     */
    @Override
    protected int getZOrder(int curve){
        // Reverse 
        return getCurveCount()-curve;
    }
    
    @Override
    protected void initializeCurveNames(){
        ArrayList<String>names = new ArrayList<>();
        
        // One helper name is given to each hidden curve 0 to 4, so the visible names line up with
        // indices 5 to 7.
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        names.add("AUX");
        
        names.add("OSC1");
        names.add("OSC2");
        names.add("HGR");
        
        setCurveNames(names);
    }
    
    @Override
    protected boolean isArrayCompleted(int barIndex,int mainArrayLength){
        return barIndex >= mainArrayLength;
    }
    
    /**
     * Only curves 5 to 7 are shown, matching the zero colors that setConfig gives the helpers.
     */
    @Override
    protected boolean isCurveVisible(int curve){
        // Internal curves will be hidden
        return curve >= 5;
    }
    
    @Override
    public void setConfig(IndicatorConfig config){
        // A config of another type or one made for another class name is ignored, and the old
        // factors and colors are kept.
        if(config == null || !(config instanceof WaveTrendOscillatorConfig) || config.getInstanceClassName().compareTo(getClass().getName()) != 0){
            return;
        }

        // Set data
        WaveTrendOscillatorConfig wtoConfig = (WaveTrendOscillatorConfig)config;;
        ArrayList<Integer>colors = new ArrayList<>();
        
        // The color list is indexed by curve, and the five hidden helpers get 0.
        colors.add(0);
        colors.add(0);
        colors.add(0);
        colors.add(0);
        colors.add(0);
        colors.add(wtoConfig.getOsc1Color());
        colors.add(wtoConfig.getOsc2Color());
        colors.add(wtoConfig.getHgrColor());
        
        setColors(colors);
        
        // Same curve fraction for every curve 
        ArrayList<Integer>curDraws = new ArrayList<>();
        
        // One fraction of 2 is added per curve, which gives eight after the constructor's
        // setCurveCount.
        for(int i = 0; i < getCurveCount(); i++){
            curDraws.add(2);
        }
        
        setCurveFractions(curDraws);
        // Both factors are computed before the base class stores the config, and the double cast
        // keeps 2/(n+1) from becoming integer division.
        _channelP = 2/((double)wtoConfig.getChannelLength()+1);
        _averageP = 2/((double)wtoConfig.getAverageLength()+1);
        super.setConfig(config);
    }
}
