/*
 * Builds the catalogue of chart indicator settings: a fresh list of configuration objects, each
 * pairing localized name and description strings with fixed default numbers, a destination panel
 * key, an optional group label, and the fully qualified name of the indicator class it drives.
 * Callers reach it through the IndicatorSource methods getSize and buildConfigs. Every config goes
 * through addConfig, which initializes it and then appends it, so list order equals the order of
 * the calls below. Name, description and Bill Williams group strings pass through the overridable
 * resolveString, while other group labels and two resource colors are read from the application
 * context directly.
 */
package indicators;

import source.IndicatorSource;

import android.content.Context;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.Chart.Indicators.ACIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ADIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ADXIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ATRIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.AlligatorIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.AroonIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.AwesomeOscillatorIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.BillWilliamsMFIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.BollingerBandsIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.BollingerBandsPercIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.CCIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.CHOIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.CHVIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.CMFIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.ACIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AlligatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AroonIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.AwesomeOscillatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.BBIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.BBPercIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CCIIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHOIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.CHVIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.DCIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.DMSIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.EMVIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.FractalIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.GatorIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IchimokuIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorValueConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MACDIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MAIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.MIIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.NoParameterIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.OscIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PCIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint1LevelConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint2LevelConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.PivotPoint3LevelConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SARIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SMIIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SimpleIndicatorConfigExt;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.StochasticFastIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.StochasticSlowIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SuperTrendIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.SupportResistanceIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.UOIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VolumeIndexIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VolumeIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.VortexIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.WilliamsRIndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.DCIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.DIMinusIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.DIPlusIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.DMSIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.DPOIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.DXIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.EMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.EMVIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.FIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.FractalIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.GatorIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.HMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.HeikinAshiIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.HorizLineIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.IchimokuIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.LWMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.LinearRegressionIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.MACDIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.MEDIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.MFIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.MIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.MomentumIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.NVIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.OBVIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PCIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.POIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PPOIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PVIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PVTIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PivotDemarkIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PivotFibonacciIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.PivotStandardIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ROCIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.ROCVIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.RSIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SARIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SMDIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SMMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SMVIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.StochRSIIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.StochasticFastIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.StochasticMomentumIndexIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.StochasticSlowIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SuperTrendIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.SupportResistanceIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.TMAIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.TRIXIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.TRIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.TypIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.UOIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VHFIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VLTIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VOIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VRIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VWAPIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VolumeIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VolumeMovingAverageIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.VortexIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.WADIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.WCLIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.WilliamsRIndicator;
import com.ralvevex.ChartProCommon.StringIds;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract, though every method shown here has a body; a subclass can reshape the catalogue by
 * overriding addConfig to filter or wrap each entry, or resolveString to change how resource ids
 * become text.
 */
public abstract class IndicatorConfigs implements IndicatorSource {
    /**
     * Fixed at 3 and never changed; it is unrelated to how many entries buildConfigs produces.
     */
    private final int size = 3;

    public IndicatorConfigs() {
    }

    @Override
    public int getSize() {
        // Returns the constant field, so the value is 3 whether or not buildConfigs has run and
        // however long its list is.
        return this.size;
    }

    /**
     * Returns a new raw ArrayList on every call, so callers may change it without touching later
     * results; the cost is that each call re-reads every string resource and runs initialize on
     * every new config again. If any constructor, resource lookup or initialize call throws, the
     * exception leaves this method and the partly filled local list is dropped.
     */
    @Override
    public Collection buildConfigs() {
        // Fetched once from the application class and shared by every lookup below; a null here
        // surfaces as a NullPointerException on the first getString inside resolveString.
        Context appContext = ChartApplication.getAppContext();
        // Order of insertion is the order callers see, because addConfig only appends; moving a
        // block below moves that indicator in the list.
        ArrayList arrayList = new ArrayList();
        // The trailing argument of every constructor in this method is Class.getName() of an
        // indicator class, so the stored string is its fully qualified binary name and changes if
        // that class is renamed or moved to another package. The int and double literals are
        // defaults passed straight through; what each slot means is fixed by the constructor of
        // that config class.
        IndicatorConfig acConfig = new ACIndicatorConfig(resolveString(StringIds.acName, appContext), resolveString(StringIds.acDescription, appContext), 5, 34, 5, -16711936, -65536, ACIndicator.class.getName());
        // Panel keys used in this method are "_indicators", "_main" and "_volume"; the string must
        // match exactly whatever consumes it, since it is a plain literal repeated in each block.
        acConfig.setDestinationPanel("_indicators");
        // Resource id kept in a local so the five Bill Williams blocks share one id; each of them
        // still calls resolveString again, producing a new lookup per use.
        int billWilliamsGroup = StringIds.groupBillWilliams;
        acConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        // Panel and group are set before addConfig, so whatever state those setters record is
        // already in place when initialize runs inside addConfig.
        addConfig(arrayList, acConfig);
        // Unlike the AC block, this group label is read with appContext.getString instead of
        // resolveString, so an override of resolveString changes the name and description here but
        // not the group.
        IndicatorConfig adConfig = new SimpleIndicatorConfigExt(resolveString(StringIds.adName, appContext), resolveString(StringIds.adDescription, appContext), -65536, ADIndicator.class.getName());
        adConfig.setDestinationPanel("_indicators");
        adConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, adConfig);
        // No setGroup call, so this entry keeps whatever group the config class starts with; the
        // same holds for every block below that omits setGroup.
        IndicatorConfig adxConfig = new MAIndicatorConfigExt(resolveString(StringIds.adxName, appContext), resolveString(StringIds.adxDescription, appContext), 14, -65536, ADXIndicator.class.getName());
        adxConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, adxConfig);
        // Arguments after the description follow a repeating pattern of two ints then one colour
        // int, three times, before the class name.
        IndicatorConfig alligatorConfig = new AlligatorIndicatorConfig(resolveString(StringIds.alligatorName, appContext), resolveString(StringIds.alligatorDescription, appContext), 13, 8, -16776961, 8, 5, -65536, 5, 3, -16711936, AlligatorIndicator.class.getName());
        alligatorConfig.setDestinationPanel("_indicators");
        alligatorConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        addConfig(arrayList, alligatorConfig);
        IndicatorConfig aroonConfig = new AroonIndicatorConfig(resolveString(StringIds.aroonName, appContext), resolveString(StringIds.aroonDescription, appContext), 25, -16711936, -65536, AroonIndicator.class.getName());
        aroonConfig.setDestinationPanel("_indicators");
        aroonConfig.setGroup(resolveString(StringIds.groupMomentum, appContext));
        addConfig(arrayList, aroonConfig);
        IndicatorConfig atrConfig = new MAIndicatorConfigExt(resolveString(StringIds.atrName, appContext), resolveString(StringIds.atrDescription, appContext), 14, -65536, ATRIndicator.class.getName());
        atrConfig.setDestinationPanel("_indicators");
        atrConfig.setGroup(appContext.getString(StringIds.groupMomentum));
        addConfig(arrayList, atrConfig);
        IndicatorConfig awesomeOscillatorConfig = new AwesomeOscillatorIndicatorConfig(resolveString(StringIds.awesomeOscillatorName, appContext), resolveString(StringIds.awesomeOscillatorDescription, appContext), 5, 34, -16711936, -65536, AwesomeOscillatorIndicator.class.getName());
        awesomeOscillatorConfig.setDestinationPanel("_indicators");
        awesomeOscillatorConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        addConfig(arrayList, awesomeOscillatorConfig);
        // Takes an int, a double and a single colour int, whereas the plain Bollinger Bands block
        // below takes the same int and double with three colour ints.
        IndicatorConfig bollingerBandsPercConfig = new BBPercIndicatorConfig(resolveString(StringIds.bollingerBandsPercName, appContext), resolveString(StringIds.bollingerBandsPercDescription, appContext), 20, 2.0d, -3355444, BollingerBandsPercIndicator.class.getName());
        bollingerBandsPercConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, bollingerBandsPercConfig);
        IndicatorConfig bollingerBandsConfig = new BBIndicatorConfig(resolveString(StringIds.bollingerBandsName, appContext), resolveString(StringIds.bollingerBandsDescription, appContext), 20, 2.0d, -16776961, -12303292, -16776961, BollingerBandsIndicator.class.getName());
        // Placed on the "_main" panel, unlike the percentage variant above which goes to
        // "_indicators".
        bollingerBandsConfig.setDestinationPanel("_main");
        addConfig(arrayList, bollingerBandsConfig);
        // The two doubles are passed higher first (100.0 then -100.0); every constructor in this
        // method that takes such a pair passes the larger value first, including the negative pair
        // for Williams %R, so keep that order when adding one.
        IndicatorConfig cciConfig = new CCIIndicatorConfig(resolveString(StringIds.cciName, appContext), resolveString(StringIds.cciDescription, appContext), 14, 100.0d, -100.0d, -65536, CCIIndicator.class.getName());
        cciConfig.setDestinationPanel("_indicators");
        cciConfig.setGroup(appContext.getString(StringIds.groupMomentum));
        addConfig(arrayList, cciConfig);
        IndicatorConfig choConfig = new CHOIndicatorConfig(resolveString(StringIds.choName, appContext), resolveString(StringIds.choDescription, appContext), 3, 10, -65536, CHOIndicator.class.getName());
        choConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, choConfig);
        IndicatorConfig chvConfig = new CHVIndicatorConfig(resolveString(StringIds.chvName, appContext), resolveString(StringIds.chvDescription, appContext), 10, 10, -65536, CHVIndicator.class.getName());
        chvConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, chvConfig);
        IndicatorConfig cmfConfig = new MAIndicatorConfigExt(resolveString(StringIds.cmfName, appContext), resolveString(StringIds.cmfDescription, appContext), 21, -65536, CMFIndicator.class.getName());
        cmfConfig.setDestinationPanel("_indicators");
        cmfConfig.setGroup(appContext.getString(StringIds.groupMoneyFlow));
        addConfig(arrayList, cmfConfig);
        // The middle colour comes from a colour resource rather than a literal, resolved through
        // getResources().getColor at build time; a missing resource id throws from here.
        IndicatorConfig dcConfig = new DCIndicatorConfig(resolveString(StringIds.dcName, appContext), resolveString(StringIds.dcDescription, appContext), 20, -16776961, appContext.getResources().getColor(ColorIds.middleLine), -16776961, DCIndicator.class.getName());
        dcConfig.setDestinationPanel("_main");
        addConfig(arrayList, dcConfig);
        IndicatorConfig diMinusConfig = new MAIndicatorConfigExt(resolveString(StringIds.diMinusName, appContext), resolveString(StringIds.diMinusDescription, appContext), 14, -65536, DIMinusIndicator.class.getName());
        diMinusConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, diMinusConfig);
        IndicatorConfig diPlusConfig = new MAIndicatorConfigExt(resolveString(StringIds.diPlusName, appContext), resolveString(StringIds.diPlusDescription, appContext), 14, -65536, DIPlusIndicator.class.getName());
        diPlusConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, diPlusConfig);
        // Three colours, the last again taken from a colour resource, follow a single int.
        IndicatorConfig dmsConfig = new DMSIndicatorConfig(resolveString(StringIds.dmsName, appContext), resolveString(StringIds.dmsDescription, appContext), 14, -16711936, -65536, appContext.getResources().getColor(ColorIds.dmsExtraLine), DMSIndicator.class.getName());
        dmsConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, dmsConfig);
        IndicatorConfig dpoConfig = new MAIndicatorConfigExt(resolveString(StringIds.dpoName, appContext), resolveString(StringIds.dpoDescription, appContext), 21, -65536, DPOIndicator.class.getName());
        dpoConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, dpoConfig);
        IndicatorConfig dxConfig = new MAIndicatorConfigExt(resolveString(StringIds.dxName, appContext), resolveString(StringIds.dxDescription, appContext), 14, -65536, DXIndicator.class.getName());
        dxConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, dxConfig);
        // MAIndicatorConfig blocks pass an int, a boolean, a 0 and a colour; this one and the SMA,
        // LWMA, HMA and volume average blocks share the exact values 10, true, 0.
        IndicatorConfig emaConfig = new MAIndicatorConfig(resolveString(StringIds.emaName, appContext), resolveString(StringIds.emaDescription, appContext), 10, true, 0, -65536, EMAIndicator.class.getName());
        emaConfig.setDestinationPanel("_main");
        emaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, emaConfig);
        IndicatorConfig emvConfig = new EMVIndicatorConfig(resolveString(StringIds.emvName, appContext), resolveString(StringIds.emvDescription, appContext), 10.0d, -65536, EMVIndicator.class.getName());
        emvConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, emvConfig);
        IndicatorConfig fiConfig = new MAIndicatorConfigExt(resolveString(StringIds.fiName, appContext), resolveString(StringIds.fiDescription, appContext), 13, -65536, FIIndicator.class.getName());
        fiConfig.setDestinationPanel("_indicators");
        fiConfig.setGroup(appContext.getString(StringIds.groupMomentum));
        addConfig(arrayList, fiConfig);
        IndicatorConfig fractalConfig = new FractalIndicatorConfig(resolveString(StringIds.fractalName, appContext), resolveString(StringIds.fractalDescription, appContext), -16711936, -65536, FractalIndicator.class.getName());
        fractalConfig.setDestinationPanel("_main");
        fractalConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        addConfig(arrayList, fractalConfig);
        // Same six leading ints as the alligator block, in the same order, but grouped together
        // and followed by two colour ints instead of interleaved colours.
        IndicatorConfig gatorConfig = new GatorIndicatorConfig(resolveString(StringIds.gatorName, appContext), resolveString(StringIds.gatorDescription, appContext), 13, 8, 8, 5, 5, 3, -16711936, -65536, GatorIndicator.class.getName());
        gatorConfig.setDestinationPanel("_indicators");
        gatorConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        addConfig(arrayList, gatorConfig);
        // Takes no numbers at all: only name, description and class name.
        IndicatorConfig heikinAshiConfig = new NoParameterIndicatorConfig(resolveString(StringIds.heikinAshiName, appContext), resolveString(StringIds.heikinAshiDescription, appContext), HeikinAshiIndicator.class.getName());
        heikinAshiConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, heikinAshiConfig);
        // Carries a single double default (100.0) plus a colour and is placed on the "_main"
        // panel.
        IndicatorConfig horizLineConfig = new IndicatorValueConfig(resolveString(StringIds.horizLineName, appContext), resolveString(StringIds.horizLineDescription, appContext), 100.0d, -65536, HorizLineIndicator.class.getName());
        horizLineConfig.setDestinationPanel("_main");
        addConfig(arrayList, horizLineConfig);
        IndicatorConfig hmaConfig = new MAIndicatorConfig(resolveString(StringIds.hmaName, appContext), resolveString(StringIds.hmaDescription, appContext), 10, true, 0, -65536, HMAIndicator.class.getName());
        hmaConfig.setDestinationPanel("_main");
        hmaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, hmaConfig);
        // Three ints come first, then five colours of which the second is read from the middleLine
        // colour resource, also used by the Donchian block.
        IndicatorConfig ichimokuConfig = new IchimokuIndicatorConfig(resolveString(StringIds.ichimokuName, appContext), resolveString(StringIds.ichimokuDescription, appContext), 9, 26, 52, -16776961, appContext.getResources().getColor(ColorIds.middleLine), -16711936, -65536, -65281, IchimokuIndicator.class.getName());
        ichimokuConfig.setDestinationPanel("_main");
        addConfig(arrayList, ichimokuConfig);
        // The only MAIndicatorConfig here built with false in the boolean slot and the only one
        // sent to "_indicators" instead of "_main" or "_volume".
        IndicatorConfig linearRegressionConfig = new MAIndicatorConfig(resolveString(StringIds.linearRegressionName, appContext), resolveString(StringIds.linearRegressionDescription, appContext), 14, false, 0, -65536, LinearRegressionIndicator.class.getName());
        linearRegressionConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, linearRegressionConfig);
        IndicatorConfig lwmaConfig = new MAIndicatorConfig(resolveString(StringIds.lwmaName, appContext), resolveString(StringIds.lwmaDescription, appContext), 10, true, 0, -65536, LWMAIndicator.class.getName());
        lwmaConfig.setDestinationPanel("_main");
        lwmaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, lwmaConfig);
        // Declared as the base IndicatorConfig type here; the PPO block below uses the same
        // constructor but keeps the concrete type because it needs a MACD-specific setter.
        IndicatorConfig macdConfig = new MACDIndicatorConfig(resolveString(StringIds.macdName, appContext), resolveString(StringIds.macdDescription, appContext), 12, 26, 9, -1, -65536, -12303292, MACDIndicator.class.getName());
        macdConfig.setDestinationPanel("_indicators");
        macdConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, macdConfig);
        IndicatorConfig billWilliamsMfiConfig = new NoParameterIndicatorConfig(resolveString(StringIds.billWilliamsMfiName, appContext), resolveString(StringIds.billWilliamsMfiDescription, appContext), BillWilliamsMFIIndicator.class.getName());
        billWilliamsMfiConfig.setDestinationPanel("_indicators");
        billWilliamsMfiConfig.setGroup(resolveString(billWilliamsGroup, appContext));
        addConfig(arrayList, billWilliamsMfiConfig);
        IndicatorConfig medConfig = new SimpleIndicatorConfig(resolveString(StringIds.medName, appContext), resolveString(StringIds.medDescription, appContext), -65536, MEDIndicator.class.getName());
        medConfig.setDestinationPanel("_main");
        addConfig(arrayList, medConfig);
        // OscIndicatorConfig takes one int, an upper and a lower double and a colour; the RSI and
        // Stochastic RSI blocks reuse this class with their own values.
        IndicatorConfig mfiConfig = new OscIndicatorConfig(resolveString(StringIds.mfiName, appContext), resolveString(StringIds.mfiDescription, appContext), 14, 80.0d, 20.0d, -3355444, MFIIndicator.class.getName());
        mfiConfig.setDestinationPanel("_indicators");
        mfiConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, mfiConfig);
        // Two ints and then a pair of doubles passed larger first (27.0, 26.5).
        IndicatorConfig miConfig = new MIIndicatorConfig(resolveString(StringIds.miName, appContext), resolveString(StringIds.miDescription, appContext), 25, 9, 27.0d, 26.5d, -65536, MIIndicator.class.getName());
        miConfig.setDestinationPanel("_indicators");
        miConfig.setGroup(appContext.getString(StringIds.groupOscillators));
        addConfig(arrayList, miConfig);
        IndicatorConfig momentumConfig = new MAIndicatorConfigExt(resolveString(StringIds.momentumName, appContext), resolveString(StringIds.momentumDescription, appContext), 12, -65536, MomentumIndicator.class.getName());
        momentumConfig.setDestinationPanel("_indicators");
        momentumConfig.setGroup(appContext.getString(StringIds.groupMomentum));
        addConfig(arrayList, momentumConfig);
        IndicatorConfig nviConfig = new VolumeIndexIndicatorConfig(resolveString(StringIds.nviName, appContext), resolveString(StringIds.nviDescription, appContext), 100, -65536, NVIIndicator.class.getName());
        nviConfig.setDestinationPanel("_indicators");
        nviConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, nviConfig);
        IndicatorConfig obvConfig = new SimpleIndicatorConfigExt(resolveString(StringIds.obvName, appContext), resolveString(StringIds.obvDescription, appContext), -65536, OBVIndicator.class.getName());
        obvConfig.setDestinationPanel("_indicators");
        obvConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, obvConfig);
        // The pivot configs grow by two colour ints per level: the 1-level config takes three
        // colours, the 2-level five and the 3-level seven.
        IndicatorConfig pivotDemarkConfig = new PivotPoint1LevelConfig(resolveString(StringIds.pivotDemarkName, appContext), resolveString(StringIds.pivotDemarkDescription, appContext), -3355444, -65536, -16711936, PivotDemarkIndicator.class.getName());
        pivotDemarkConfig.setDestinationPanel("_main");
        addConfig(arrayList, pivotDemarkConfig);
        // Seven colour arguments as described above, after which the Fibonacci indicator class
        // name closes the list.
        IndicatorConfig pivotFibonacciConfig = new PivotPoint3LevelConfig(resolveString(StringIds.pivotFibonacciName, appContext), resolveString(StringIds.pivotFibonacciDescription, appContext), -3355444, -65536, -16711936, -65536, -16711936, -65536, -16711936, PivotFibonacciIndicator.class.getName());
        pivotFibonacciConfig.setDestinationPanel("_main");
        addConfig(arrayList, pivotFibonacciConfig);
        IndicatorConfig pivotStandardConfig = new PivotPoint2LevelConfig(resolveString(StringIds.pivotStandardName, appContext), resolveString(StringIds.pivotStandardDescription, appContext), -3355444, -65536, -16711936, -65536, -16711936, PivotStandardIndicator.class.getName());
        pivotStandardConfig.setDestinationPanel("_main");
        addConfig(arrayList, pivotStandardConfig);
        // One int, two equal doubles (6.0 each) and three colours; placed on the "_main" panel.
        IndicatorConfig pcConfig = new PCIndicatorConfig(resolveString(StringIds.pcName, appContext), resolveString(StringIds.pcDescription, appContext), 14, 6.0d, 6.0d, -256, -65536, -65536, PCIndicator.class.getName());
        pcConfig.setDestinationPanel("_main");
        addConfig(arrayList, pcConfig);
        // Reuses the Chaikin oscillator config class with 9 and 26 instead of 3 and 10; the volume
        // oscillator block further down reuses it with the same 9 and 26.
        IndicatorConfig poConfig = new CHOIndicatorConfig(resolveString(StringIds.poName, appContext), resolveString(StringIds.poDescription, appContext), 9, 26, -65536, POIndicator.class.getName());
        poConfig.setDestinationPanel("_indicators");
        poConfig.setGroup(appContext.getString(StringIds.groupOscillators));
        addConfig(arrayList, poConfig);
        // Typed as MACDIndicatorConfig so setMacdColorPrefResId is reachable; all constructor
        // arguments match the MACD block above.
        MACDIndicatorConfig ppoConfig = new MACDIndicatorConfig(resolveString(StringIds.ppoName, appContext), resolveString(StringIds.ppoDescription, appContext), 12, 26, 9, -1, -65536, -12303292, PPOIndicator.class.getName());
        ppoConfig.setDestinationPanel("_indicators");
        ppoConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        // Gives this entry its own preference resource id, so it does not share the id that the
        // MACD entry keeps by default; it must be set before addConfig so it is in place when
        // initialize runs.
        ppoConfig.setMacdColorPrefResId(StringIds.ppoMacdColorPref);
        addConfig(arrayList, ppoConfig);
        IndicatorConfig pviConfig = new VolumeIndexIndicatorConfig(resolveString(StringIds.pviName, appContext), resolveString(StringIds.pviDescription, appContext), 100, -65536, PVIIndicator.class.getName());
        pviConfig.setDestinationPanel("_indicators");
        pviConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, pviConfig);
        IndicatorConfig pvtConfig = new SimpleIndicatorConfigExt(resolveString(StringIds.pvtName, appContext), resolveString(StringIds.pvtDescription, appContext), -65536, PVTIndicator.class.getName());
        pvtConfig.setDestinationPanel("_indicators");
        pvtConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, pvtConfig);
        IndicatorConfig rocConfig = new MAIndicatorConfigExt(resolveString(StringIds.rocName, appContext), resolveString(StringIds.rocDescription, appContext), 12, -65536, ROCIndicator.class.getName());
        rocConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, rocConfig);
        IndicatorConfig rocvConfig = new MAIndicatorConfigExt(resolveString(StringIds.rocvName, appContext), resolveString(StringIds.rocvDescription, appContext), 12, -65536, ROCVIndicator.class.getName());
        rocvConfig.setDestinationPanel("_indicators");
        rocvConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, rocvConfig);
        IndicatorConfig rsiConfig = new OscIndicatorConfig(resolveString(StringIds.rsiName, appContext), resolveString(StringIds.rsiDescription, appContext), 14, 70.0d, 30.0d, -3355444, RSIIndicator.class.getName());
        rsiConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, rsiConfig);
        // The only constructor here whose two numeric defaults are both fractional doubles (0.02
        // and 0.2), with no int argument.
        IndicatorConfig sarConfig = new SARIndicatorConfig(resolveString(StringIds.sarName, appContext), resolveString(StringIds.sarDescription, appContext), 0.02d, 0.2d, -65536, SARIndicator.class.getName());
        sarConfig.setDestinationPanel("_main");
        addConfig(arrayList, sarConfig);
        IndicatorConfig smaConfig = new MAIndicatorConfig(resolveString(StringIds.smaName, appContext), resolveString(StringIds.smaDescription, appContext), 10, true, 0, -65536, SMAIndicator.class.getName());
        smaConfig.setDestinationPanel("_main");
        smaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, smaConfig);
        IndicatorConfig smdConfig = new MAIndicatorConfigExt(resolveString(StringIds.smdName, appContext), resolveString(StringIds.smdDescription, appContext), 14, -65536, SMDIndicator.class.getName());
        smdConfig.setDestinationPanel("_indicators");
        smdConfig.setGroup(appContext.getString(StringIds.groupVolatility));
        addConfig(arrayList, smdConfig);
        IndicatorConfig smmaConfig = new MAIndicatorConfig(resolveString(StringIds.smmaName, appContext), resolveString(StringIds.smmaDescription, appContext), 14, true, 0, -65536, SMMAIndicator.class.getName());
        smmaConfig.setDestinationPanel("_main");
        smmaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, smmaConfig);
        IndicatorConfig smvConfig = new MAIndicatorConfigExt(resolveString(StringIds.smvName, appContext), resolveString(StringIds.smvDescription, appContext), 14, -65536, SMVIndicator.class.getName());
        smvConfig.setDestinationPanel("_indicators");
        smvConfig.setGroup(appContext.getString(StringIds.groupVolatility));
        addConfig(arrayList, smvConfig);
        // The fast stochastic takes two ints before its colours; the slow one below takes three,
        // with the extra int inserted after the second.
        IndicatorConfig stochasticFastConfig = new StochasticFastIndicatorConfig(resolveString(StringIds.stochasticFastName, appContext), resolveString(StringIds.stochasticFastDescription, appContext), 14, 3, -256, -65536, 80.0d, 20.0d, StochasticFastIndicator.class.getName());
        stochasticFastConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, stochasticFastConfig);
        // Added between the two stochastic blocks rather than next to the other S entries, and the
        // support/resistance block follows before Stochastic RSI; list position is purely the
        // order of these calls.
        IndicatorConfig smiConfig = new SMIIndicatorConfig(resolveString(StringIds.smiName, appContext), resolveString(StringIds.smiDescription, appContext), 10, 3, 3, -1, -65536, 40.0d, -40.0d, StochasticMomentumIndexIndicator.class.getName());
        smiConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, smiConfig);
        IndicatorConfig supportResistanceConfig = new SupportResistanceIndicatorConfig(resolveString(StringIds.supportResistanceName, appContext), resolveString(StringIds.supportResistanceDescription, appContext), 2, -65536, -16711936, SupportResistanceIndicator.class.getName());
        supportResistanceConfig.setDestinationPanel("_main");
        addConfig(arrayList, supportResistanceConfig);
        IndicatorConfig stochRsiConfig = new OscIndicatorConfig(resolveString(StringIds.stochRsiName, appContext), resolveString(StringIds.stochRsiDescription, appContext), 14, 80.0d, 20.0d, -3355444, StochRSIIndicator.class.getName());
        stochRsiConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, stochRsiConfig);
        IndicatorConfig stochasticSlowConfig = new StochasticSlowIndicatorConfig(resolveString(StringIds.stochasticSlowName, appContext), resolveString(StringIds.stochasticSlowDescription, appContext), 14, 3, 3, -256, -65536, 80.0d, 20.0d, StochasticSlowIndicator.class.getName());
        stochasticSlowConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, stochasticSlowConfig);
        // Placed on "_indicators" with an int, a double multiplier-style value of 3.0 and one
        // colour.
        IndicatorConfig superTrendConfig = new SuperTrendIndicatorConfig(resolveString(StringIds.superTrendName, appContext), resolveString(StringIds.superTrendDescription, appContext), 10, 3.0d, -16776961, SuperTrendIndicator.class.getName());
        superTrendConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, superTrendConfig);
        IndicatorConfig tmaConfig = new MAIndicatorConfig(resolveString(StringIds.tmaName, appContext), resolveString(StringIds.tmaDescription, appContext), 14, true, 0, -65536, TMAIndicator.class.getName());
        tmaConfig.setDestinationPanel("_main");
        tmaConfig.setGroup(appContext.getString(StringIds.groupMovingAverages));
        addConfig(arrayList, tmaConfig);
        IndicatorConfig trConfig = new SimpleIndicatorConfigExt(resolveString(StringIds.trName, appContext), resolveString(StringIds.trDescription, appContext), -65536, TRIndicator.class.getName());
        trConfig.setDestinationPanel("_indicators");
        trConfig.setGroup(appContext.getString(StringIds.groupMomentum));
        addConfig(arrayList, trConfig);
        IndicatorConfig trixConfig = new MAIndicatorConfigExt(resolveString(StringIds.trixName, appContext), resolveString(StringIds.trixDescription, appContext), 14, -65536, TRIXIndicator.class.getName());
        trixConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, trixConfig);
        IndicatorConfig typConfig = new SimpleIndicatorConfig(resolveString(StringIds.typName, appContext), resolveString(StringIds.typDescription, appContext), -65536, TypIndicator.class.getName());
        typConfig.setDestinationPanel("_main");
        addConfig(arrayList, typConfig);
        // Three ascending ints (7, 14, 28), a colour, then an upper and lower double.
        IndicatorConfig uoConfig = new UOIndicatorConfig(resolveString(StringIds.uoName, appContext), resolveString(StringIds.uoDescription, appContext), 7, 14, 28, -65536, 70.0d, 30.0d, UOIndicator.class.getName());
        uoConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, uoConfig);
        IndicatorConfig vhfConfig = new MAIndicatorConfigExt(resolveString(StringIds.vhfName, appContext), resolveString(StringIds.vhfDescription, appContext), 28, -65536, VHFIndicator.class.getName());
        vhfConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, vhfConfig);
        IndicatorConfig vltConfig = new MAIndicatorConfigExt(resolveString(StringIds.vltName, appContext), resolveString(StringIds.vltDescription, appContext), 14, -65536, VLTIndicator.class.getName());
        vltConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, vltConfig);
        IndicatorConfig volumeConfig = new VolumeIndicatorConfig(resolveString(StringIds.volumeName, appContext), resolveString(StringIds.volumeDescription, appContext), -16711936, -65536, VolumeIndicator.class.getName());
        // One of only two entries routed to the "_volume" panel; the other is the volume moving
        // average just below.
        volumeConfig.setDestinationPanel("_volume");
        volumeConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, volumeConfig);
        // Same MAIndicatorConfig values as SMA and EMA, but sent to the "_volume" panel with the
        // volume group.
        IndicatorConfig volumeMovingAverageConfig = new MAIndicatorConfig(resolveString(StringIds.volumeMovingAverageName, appContext), resolveString(StringIds.volumeMovingAverageDescription, appContext), 10, true, 0, -65536, VolumeMovingAverageIndicator.class.getName());
        volumeMovingAverageConfig.setDestinationPanel("_volume");
        volumeMovingAverageConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, volumeMovingAverageConfig);
        IndicatorConfig voConfig = new CHOIndicatorConfig(resolveString(StringIds.voName, appContext), resolveString(StringIds.voDescription, appContext), 9, 26, -65536, VOIndicator.class.getName());
        voConfig.setDestinationPanel("_indicators");
        voConfig.setGroup(appContext.getString(StringIds.groupVolume));
        addConfig(arrayList, voConfig);
        IndicatorConfig vrConfig = new MAIndicatorConfigExt(resolveString(StringIds.vrName, appContext), resolveString(StringIds.vrDescription, appContext), 14, -65536, VRIndicator.class.getName());
        vrConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, vrConfig);
        IndicatorConfig vortexConfig = new VortexIndicatorConfig(resolveString(StringIds.vortexName, appContext), resolveString(StringIds.vortexDescription, appContext), 14, -16711936, -65536, VortexIndicator.class.getName());
        vortexConfig.setDestinationPanel("_indicators");
        vortexConfig.setGroup(appContext.getString(StringIds.groupVolatility));
        addConfig(arrayList, vortexConfig);
        // Built like the median, typical and weighted close blocks, which all go to "_main", yet
        // this one is sent to "_indicators".
        IndicatorConfig vwapConfig = new SimpleIndicatorConfig(resolveString(StringIds.vwapName, appContext), resolveString(StringIds.vwapDescription, appContext), -65536, VWAPIndicator.class.getName());
        vwapConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, vwapConfig);
        IndicatorConfig wadConfig = new SimpleIndicatorConfigExt(resolveString(StringIds.wadName, appContext), resolveString(StringIds.wadDescription, appContext), -65536, WADIndicator.class.getName());
        wadConfig.setDestinationPanel("_indicators");
        wadConfig.setGroup(appContext.getString(StringIds.groupAccumulation));
        addConfig(arrayList, wadConfig);
        IndicatorConfig wclConfig = new SimpleIndicatorConfig(resolveString(StringIds.wclName, appContext), resolveString(StringIds.wclDescription, appContext), -65536, WCLIndicator.class.getName());
        wclConfig.setDestinationPanel("_main");
        addConfig(arrayList, wclConfig);
        // Here the colour comes before the doubles, unlike OscIndicatorConfig where the colour
        // comes last, and the pair is negative with the larger value (-20.0) first.
        IndicatorConfig williamsRConfig = new WilliamsRIndicatorConfig(resolveString(StringIds.williamsRName, appContext), resolveString(StringIds.williamsRDescription, appContext), 12, -65536, -20.0d, -80.0d, WilliamsRIndicator.class.getName());
        williamsRConfig.setDestinationPanel("_indicators");
        addConfig(arrayList, williamsRConfig);
        // Hands back the concrete ArrayList through the raw Collection type, so elements are
        // untyped to callers and must be cast to IndicatorConfig.
        return arrayList;
    }

    /**
     * Single funnel for every entry; initialize runs on each config exactly once per buildConfigs
     * call, and only after it returns normally is the config appended, so a failing initialize
     * leaves that entry out and aborts the whole build.
     */
    protected void addConfig(Collection indicatorConfigs, IndicatorConfig indicatorConfig) {
        // Runs after the constructor and any setDestinationPanel, setGroup or
        // setMacdColorPrefResId calls made by the caller, so overriding code that adds setup here
        // sees those values already set.
        indicatorConfig.initialize();
        // Appends without any duplicate check; adding the same config twice would list it twice.
        indicatorConfigs.add(indicatorConfig);
    }

    /**
     * Used for every name and description and for the Bill Williams group; the supplied context is
     * the shared application context from buildConfigs. Context.getString throws
     * Resources.NotFoundException for an unknown id, which propagates out of buildConfigs.
     */
    protected String resolveString(int resId, Context context) {
        // The string is returned as obtained, with no trimming or formatting arguments applied.
        String string = context.getString(resId);
        return string;
    }
}
