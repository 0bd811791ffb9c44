/*
 * Holds every user setting for one chart and converts it to and from JSON and an Android Parcel.
 * toJSON and fromJSON spell out the same key strings, which must match each other. writeToParcel
 * and the private Parcel constructor must read and write the fields in exactly the same order and
 * widths. Every constructor starts from the same defaults, so fields absent from JSON keep them.
 * Indicator and drawing settings are carried as raw JSON text, and getIndicators turns the
 * indicator text into config objects when asked.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chart.Timeframe;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;

public class ChartSettingsItem implements Parcelable, Serializable {
   private static final String SYMBOL_KEY = "Symbol";
   private static final String NAME_KEY = "Name";
   private static final String CHART_TYPE_KEY = "ChartType";
   private static final String SHOW_VOLUME_KEY = "ShowVolume";
   private static final String INDICATORS_KEY = "Indicators";
   private static final String IS_TEMPORARY_KEY = "IsTemporary";
   private static final String CHART_PERIOD_KEY = "ChartPeriod";
   private static final String COMPRESSION_KEY = "Compression";
   private static final String BAR_COUNT_KEY = "BarCount";
   private static final String ADJUST_FOR_SPLITS_KEY = "AdjustForSplits";
   private static final String SUPPORT_OFFLINE_MODE_KEY = "SupportOfflineMode";
   private static final String DRAWING_TOOLS_KEY = "DrawingTools";
   private static final String CACHED_DATA_KEY = "CachedData";
   private static final String DIVIDER_POSITIONS_KEY = "DividerPositions";
   private static final String CHART_SHIFT_KEY = "ChartShift";
   private static final String FILTER_GLITCHES_KEY = "FilterGlitches";
   private static final String SHOW_CROSSHAIR_KEY = "ShowCrosshair";
   private static final String SELECTED_TEMPLATE_KEY = "selectedTemplate";
   private static final String FORCE_LANDSCAPE_KEY = "forceLandscape";
   private static final String SHOW_SCROLL_PANEL_KEY = "showScrollPanel";
   private static final String ZOOM_TO_FIT_KEY = "zoomToFit";
   private static final String SHOW_OVERLAY_TOOLBAR = "showOverlayToolbar";
   private static final String OVERLAY_TOOLBAR_POSITION = "overlayToolbarPos";
   private static final String ALIGN_TO_SMALLEST_CURVE = "alignToSmallest";
   private static final String SHOW_TRADE_BAR = "showTradeBar";
   /**
    * Same value the constructors assign to barCount.
    */
   public static final int DEFAULT_BAR_COUNT = 50;
   /**
    * Android uses this to rebuild items from a Parcel through the private constructor and to
    * allocate arrays of them.
    */
   public static final Creator<ChartSettingsItem> CREATOR = new Creator() {
      @Override
      public ChartSettingsItem createFromParcel(Parcel source) {
         return new ChartSettingsItem(source);
      }

      @Override
      public ChartSettingsItem[] newArray(int size) {
         return new ChartSettingsItem[size];
      }
   };
   public String name;
   public String symbol;
   public ChartType type;
   public boolean showVolume;
   /**
    * JSON array text of indicator configurations, parsed by getIndicators; null means no
    * indicators.
    */
   public String indicatorsJSON;
   public boolean isTemporary;
   public TimeRange period;
   public Timeframe compression;
   public int barCount;
   public boolean adjustForSplits;
   public boolean supportOfflineMode;
   public String drawingToolsJSON;
   public String cachedDataJson;
   public String dividerPositionsJSON;
   public boolean chartShift;
   public boolean filterGlitches;
   public boolean showCrosshair;
   /**
    * -1, the default, means no template is selected.
    */
   public int selectedTemplateIndex;
   public boolean forceLandscape;
   public boolean showScrollPanel;
   public boolean zoomToFit;
   /**
    * Also encodes visibility: Invisible stands for a hidden toolbar, as fromJSON's fallback for
    * the boolean key shows.
    */
   public LegendPosition overlayToolbarPosition;
   /**
    * Not set by the constructors, so it starts false.
    */
   public boolean alignDataToSmallestCurve;
   public boolean showTradeBar;

   public ChartSettingsItem() {
      this.type = ChartType.Candlestick;
      this.showVolume = false;
      this.indicatorsJSON = null;
      this.isTemporary = false;
      this.period = TimeRange.Year;
      this.compression = Timeframe.Daily;
      this.barCount = 50;
      this.adjustForSplits = true;
      this.supportOfflineMode = false;
      this.drawingToolsJSON = null;
      this.cachedDataJson = null;
      this.dividerPositionsJSON = null;
      this.chartShift = false;
      this.filterGlitches = false;
      this.showCrosshair = true;
      this.selectedTemplateIndex = -1;
      this.forceLandscape = false;
      this.showScrollPanel = true;
      this.zoomToFit = false;
      this.overlayToolbarPosition = LegendPosition.TopRight;
      this.showTradeBar = true;
   }

   /**
    * Same defaults as the no-argument constructor with the symbol filled in; name stays null.
    */
   public ChartSettingsItem(String symbol) {
      this.type = ChartType.Candlestick;
      this.showVolume = false;
      this.indicatorsJSON = null;
      this.isTemporary = false;
      this.period = TimeRange.Year;
      this.compression = Timeframe.Daily;
      this.barCount = 50;
      this.adjustForSplits = true;
      this.supportOfflineMode = false;
      this.drawingToolsJSON = null;
      this.cachedDataJson = null;
      this.dividerPositionsJSON = null;
      this.chartShift = false;
      this.filterGlitches = false;
      this.showCrosshair = true;
      this.selectedTemplateIndex = -1;
      this.forceLandscape = false;
      this.showScrollPanel = true;
      this.zoomToFit = false;
      this.overlayToolbarPosition = LegendPosition.TopRight;
      this.showTradeBar = true;
      this.symbol = symbol;
   }

   /**
    * Reads the fields in the order writeToParcel writes them. The first two booleans arrive as
    * ints and the later ones as single bytes, so a change of width or order on one side shifts
    * every field after it.
    */
   private ChartSettingsItem(Parcel in) {
      this.type = ChartType.Candlestick;
      this.showVolume = false;
      this.indicatorsJSON = null;
      this.isTemporary = false;
      this.period = TimeRange.Year;
      this.compression = Timeframe.Daily;
      this.barCount = 50;
      this.adjustForSplits = true;
      this.supportOfflineMode = false;
      this.drawingToolsJSON = null;
      this.cachedDataJson = null;
      this.dividerPositionsJSON = null;
      this.chartShift = false;
      this.filterGlitches = false;
      this.showCrosshair = true;
      this.selectedTemplateIndex = -1;
      this.forceLandscape = false;
      this.showScrollPanel = true;
      this.zoomToFit = false;
      this.overlayToolbarPosition = LegendPosition.TopRight;
      this.showTradeBar = true;
      // readString can return null, matching a null written by writeString.
      this.name = in.readString();
      this.symbol = in.readString();
      this.type = ChartType.fromCode(in.readInt());
      this.showVolume = in.readInt() != 0;
      this.indicatorsJSON = in.readString();
      this.isTemporary = in.readInt() != 0;
      this.period = TimeRange.fromValue(in.readInt());
      this.compression = Timeframe.fromCode(in.readInt());
      this.barCount = in.readInt();
      this.adjustForSplits = in.readByte() != 0;
      this.supportOfflineMode = in.readByte() != 0;
      this.drawingToolsJSON = in.readString();
      this.cachedDataJson = in.readString();
      this.dividerPositionsJSON = in.readString();
      this.chartShift = in.readByte() != 0;
      this.filterGlitches = in.readByte() != 0;
      this.showCrosshair = in.readByte() != 0;
      this.selectedTemplateIndex = in.readInt();
      this.forceLandscape = in.readByte() != 0;
      this.showScrollPanel = in.readByte() != 0;
      this.zoomToFit = in.readByte() != 0;
      this.overlayToolbarPosition = LegendPosition.fromCode(in.readInt());
      this.alignDataToSmallestCurve = in.readByte() != 0;
      this.showTradeBar = in.readByte() != 0;
   }

   /**
    * Symbol, ChartType, ShowVolume, Indicators and IsTemporary are read without a has check. If
    * one is missing or has the wrong type, the exception is logged and the item is returned with
    * the fields read so far plus defaults. The keys after the failure are not read.
    */
   public static ChartSettingsItem fromJSON(JSONObject json) {
      ChartSettingsItem item = new ChartSettingsItem();

      try {
         item.symbol = json.getString("Symbol");
         item.type = ChartType.fromCode(json.getInt("ChartType"));
         item.showVolume = json.getBoolean("ShowVolume");
         // Indicators must be a JSON array; it is kept as its string form.
         item.indicatorsJSON = ((JSONArray)json.get("Indicators")).toString();
         item.isTemporary = json.getBoolean("IsTemporary");
         if (json.has("ChartPeriod")) {
            item.period = TimeRange.fromValue(json.getInt("ChartPeriod"));
         }

         if (json.has("Compression")) {
            item.compression = Timeframe.fromCode(json.getInt("Compression"));
         }

         if (json.has("BarCount")) {
            item.barCount = json.getInt("BarCount");
         }

         if (json.has("AdjustForSplits")) {
            item.adjustForSplits = json.getBoolean("AdjustForSplits");
         }

         if (json.has("SupportOfflineMode")) {
            item.supportOfflineMode = json.getBoolean("SupportOfflineMode");
         }

         if (json.has("DrawingTools")) {
            item.drawingToolsJSON = json.getString("DrawingTools");
         }

         if (json.has("CachedData")) {
            item.cachedDataJson = json.getString("CachedData");
         }

         if (json.has("DividerPositions")) {
            item.dividerPositionsJSON = json.getString("DividerPositions");
         }

         if (json.has("ChartShift")) {
            item.chartShift = json.getBoolean("ChartShift");
         }

         if (json.has("FilterGlitches")) {
            item.filterGlitches = json.getBoolean("FilterGlitches");
         }

         if (json.has("ShowCrosshair")) {
            item.showCrosshair = json.getBoolean("ShowCrosshair");
         }

         // A missing name falls back to the symbol. toJSON omits a null name, so such an item gets
         // its symbol as name on reload.
         if (json.has("Name")) {
            item.name = json.getString("Name");
         } else {
            item.name = item.symbol;
         }

         if (json.has("selectedTemplate")) {
            item.selectedTemplateIndex = json.getInt("selectedTemplate");
         }

         if (json.has("forceLandscape")) {
            item.forceLandscape = json.getBoolean("forceLandscape");
         }

         if (json.has("showScrollPanel")) {
            item.showScrollPanel = json.getBoolean("showScrollPanel");
         }

         if (json.has("zoomToFit")) {
            item.zoomToFit = json.getBoolean("zoomToFit");
         }

         // The older boolean key is only used when no toolbar position was stored.
         if (json.has("overlayToolbarPos")) {
            item.overlayToolbarPosition = LegendPosition.fromCode(json.getInt("overlayToolbarPos"));
         } else if (json.has("showOverlayToolbar")) {
            item.overlayToolbarPosition = json.getBoolean("showOverlayToolbar") ? LegendPosition.TopRight : LegendPosition.Invisible;
         }

         if (json.has("alignToSmallest")) {
            item.alignDataToSmallestCurve = json.getBoolean("alignToSmallest");
         }

         if (json.has("showTradeBar")) {
            item.showTradeBar = json.getBoolean("showTradeBar");
         }
      } catch (Throwable e) {
         Log.e(ChartSettingsItem.class.getName(), "Cannot deserialize from JSON", e);
      }

      return item;
   }

   /**
    * Parses the array text into one config per element. Null input gives an empty array. A parse
    * error is printed, and the configs created before it are kept. The list then passes through
    * replaceVolumeIndicatorConfigs before being returned as an array.
    */
   public static IndicatorConfig[] getIndicators(String indic) {
      ArrayList indArr = new ArrayList();

      try {
         if (indic != null) {
            JSONArray arr = new JSONArray(indic);

            for(int i = 0; i < arr.length(); ++i) {
               // Each element must be a JSON object, or the cast throws and parsing stops at that
               // element.
               indArr.add(IndicatorConfig.createFromObject((JSONObject)arr.get(i)));
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      IndicatorConfigRegistry.replaceVolumeIndicatorConfigs(indArr);
      return (IndicatorConfig[])indArr.toArray(new IndicatorConfig[0]);
   }

   /**
    * Copies every setting field by field. Strings and enum values are shared rather than
    * duplicated, and a null source leaves this item unchanged.
    */
   public void copyFrom(ChartSettingsItem item) {
      if (item != null) {
         this.name = item.name;
         this.symbol = item.symbol;
         this.type = item.type;
         this.showVolume = item.showVolume;
         this.indicatorsJSON = item.indicatorsJSON;
         this.isTemporary = item.isTemporary;
         this.period = item.period;
         this.compression = item.compression;
         this.barCount = item.barCount;
         this.adjustForSplits = item.adjustForSplits;
         this.supportOfflineMode = item.supportOfflineMode;
         this.drawingToolsJSON = item.drawingToolsJSON;
         this.cachedDataJson = item.cachedDataJson;
         this.dividerPositionsJSON = item.dividerPositionsJSON;
         this.chartShift = item.chartShift;
         this.filterGlitches = item.filterGlitches;
         this.showCrosshair = item.showCrosshair;
         this.selectedTemplateIndex = item.selectedTemplateIndex;
         this.forceLandscape = item.forceLandscape;
         this.showScrollPanel = item.showScrollPanel;
         this.zoomToFit = item.zoomToFit;
         this.overlayToolbarPosition = item.overlayToolbarPosition;
         this.alignDataToSmallestCurve = item.alignDataToSmallestCurve;
         this.showTradeBar = item.showTradeBar;
      }
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Writes every field. On failure the error is logged, and the returned object holds only the
    * keys put before it.
    */
   public JSONObject toJSON() {
      JSONObject json = new JSONObject();

      try {
         json.put("Name", this.name);
         json.put("Symbol", this.symbol);
         json.put("ChartType", this.type.getCode());
         json.put("ShowVolume", this.showVolume);
         // Indicators are nested as a real array rather than a string, and null becomes an empty
         // array, so fromJSON's unconditional read of this key succeeds.
         if (this.indicatorsJSON != null) {
            json.put("Indicators", new JSONArray(this.indicatorsJSON));
         } else {
            json.put("Indicators", new JSONArray());
         }

         json.put("IsTemporary", this.isTemporary);
         json.put("ChartPeriod", this.period.getValue());
         json.put("Compression", this.compression.getCode());
         json.put("BarCount", this.barCount);
         json.put("AdjustForSplits", this.adjustForSplits);
         json.put("SupportOfflineMode", this.supportOfflineMode);
         // JSONObject.put with a null value removes the key, so null JSON strings are left out and
         // fromJSON's has checks keep them null.
         json.put("DrawingTools", this.drawingToolsJSON);
         json.put("CachedData", this.cachedDataJson);
         json.put("DividerPositions", this.dividerPositionsJSON);
         json.put("ChartShift", this.chartShift);
         json.put("FilterGlitches", this.filterGlitches);
         json.put("ShowCrosshair", this.showCrosshair);
         json.put("selectedTemplate", this.selectedTemplateIndex);
         json.put("forceLandscape", this.forceLandscape);
         json.put("showScrollPanel", this.showScrollPanel);
         json.put("zoomToFit", this.zoomToFit);
         // Only the position code is written, never the older showOverlayToolbar flag.
         json.put("overlayToolbarPos", this.overlayToolbarPosition.getCode());
         json.put("alignToSmallest", this.alignDataToSmallestCurve);
         json.put("showTradeBar", this.showTradeBar);
      } catch (Throwable e) {
         Log.e(this.getClass().getName(), "Cannot serialize to JSON", e);
      }

      return json;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.name);
      dest.writeString(this.symbol);
      // type, period, compression and overlayToolbarPosition are written through their codes, so
      // none of them may be null here.
      dest.writeInt(this.type.getCode());
      // The first two booleans go out as ints and the later ones as bytes; changing either side
      // alone corrupts every field that follows.
      dest.writeInt(this.showVolume ? 1 : 0);
      dest.writeString(this.indicatorsJSON);
      dest.writeInt(this.isTemporary ? 1 : 0);
      dest.writeInt(this.period.getValue());
      dest.writeInt(this.compression.getCode());
      dest.writeInt(this.barCount);
      dest.writeByte((byte)(this.adjustForSplits ? 1 : 0));
      dest.writeByte((byte)(this.supportOfflineMode ? 1 : 0));
      dest.writeString(this.drawingToolsJSON);
      dest.writeString(this.cachedDataJson);
      dest.writeString(this.dividerPositionsJSON);
      dest.writeByte((byte)(this.chartShift ? 1 : 0));
      dest.writeByte((byte)(this.filterGlitches ? 1 : 0));
      dest.writeByte((byte)(this.showCrosshair ? 1 : 0));
      dest.writeInt(this.selectedTemplateIndex);
      dest.writeByte((byte)(this.forceLandscape ? 1 : 0));
      dest.writeByte((byte)(this.showScrollPanel ? 1 : 0));
      dest.writeByte((byte)(this.zoomToFit ? 1 : 0));
      dest.writeInt(this.overlayToolbarPosition.getCode());
      dest.writeByte((byte)(this.alignDataToSmallestCurve ? 1 : 0));
      dest.writeByte((byte)(this.showTradeBar ? 1 : 0));
   }
}
