/*
 * Runs a named set of alerts on one symbol and feeds them price data. start builds, from the
 * active alerts, one auto-refreshing loader per distinct chart settings, with that settings'
 * indicators attached, and puts settings-less alerts on a live quote subscription. Series and
 * quote callbacks then pass bar or tick times to each alert's tickReceived, and resolveOperand
 * lets alerts read bar fields, indicator curves or the last quote price. Outside historical mode
 * the listener is told once when the first round of data has arrived. stop, or removeAlert taking
 * the last alert off its feed, tears the feeds down.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorBase;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;
import com.ralvevex.ChartProCommon.SymbolDataCache;

import app.chart.AutoRefreshLoader;
import app.chart.DataSeries;
import app.chart.PriceField;
import app.chart.SeriesListener;
import app.chart.SeriesSpec;
import app.chart.Timeframe;
import app.chart.TimeframeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the quote listener of its own subscription hub and as the listener of every loader
 * it builds, so all feed callbacks arrive here under the instance lock.
 */
public class AlertBundle implements QuoteResponseHandler, SeriesListener {
   private CompletionCallback listener;
   private String name;
   private SymbolDetails symbol;
   /**
    * Every alert of the bundle, active or not, in order; the source for rebuildSeries, getAlert
    * and toJSON. Null only when the constructor was given null.
    */
   private ArrayList alerts;
   // Alerts with chart settings, grouped by the data series that feeds them.
   private HashMap alertsBySeries;
   // Alerts without chart settings; they are driven by live quotes.
   private ArrayList pendingAlerts;
   /**
    * Indicators attached to the loaders, keyed by indicatorKey; resolveOperand finds curves here.
    */
   private Hashtable indicatorsByKey;
   private ServiceRequestQueue provider;
   private SubscriptionHub subscriber;
   /**
    * True from start until stop, or until removeAlert leaves no feed; stop, removeAlert and
    * rebuildSeries do nothing while it is false.
    */
   private boolean running;
   /**
    * Passed to each loader; when set, onDataReady feeds no alerts and no completion is reported.
    */
   private boolean historical;
   /**
    * Price from the last matching quote, 0.0 until one arrives; returned by resolveOperand for
    * references that use no bar field.
    */
   private double lastPrice;
   /**
    * Counts onDataReady calls, and the first matching quote of a quote-only bundle, since the last
    * start; compared with the series count to report completion.
    */
   private int tickCount;
   /**
    * Set once completion has been reported, so it is reported only once per start.
    */
   private boolean seriesNotified;

   public AlertBundle(ServiceRequestQueue provider, String name, SymbolDetails symbol, Collection alerts) {
      this.name = name;
      this.symbol = symbol;
      // The caller's collection is copied, so later changes to it don't reach the bundle.
      this.alerts = alerts != null?new ArrayList(alerts):null;
      this.provider = provider;
      this.subscriber = new SubscriptionHub(provider);
      this.subscriber.setQuoteListener(this);
      if(this.alerts != null) {
         Iterator iterator = this.alerts.iterator();

         // Each alert is pointed back at this bundle, which is how list rows reach the symbol
         // through getBundle.
         while(iterator.hasNext()) {
            IAlert alert = (IAlert)iterator.next();
            alert.setBundle(this);
         }
      }

   }

   /**
    * Reads name, symbol, an optional settings object and the alerts array; the one bundle-level
    * settings object is handed to every alert created. A missing or malformed symbol falls back to
    * the cached symbol looked up by the bundle name, while a missing name or alerts key throws
    * JSONException.
    */
   public static AlertBundle fromJSON(ServiceRequestQueue provider, JSONObject json) throws AlertException, JSONException {
      String name = json.getString("name");
      SymbolDetails symbol;
      try {
         symbol = new SymbolDetails(json.getJSONObject("symbol"));
      } catch (Throwable e) {
         // Fall back to the cached symbol with the bundle's name.
         symbol = SymbolDataCache.getInstance().get(name);
         e.printStackTrace();
      }

      ChartSettingsItem settings = json.has("settings") ? ChartSettingsItem.fromJSON(json.getJSONObject("settings")) : null;
      JSONArray alertsJson = json.getJSONArray("alerts");
      ArrayList list = new ArrayList();

      for(int index = 0; index < alertsJson.length(); ++index) {
         list.add(AlertManager.createAlert(alertsJson.getJSONObject(index), settings));
      }

      return new AlertBundle(provider, name, symbol, list);
   }

   /**
    * Built only from compression, period and the glitch filter: compression C, period P with
    * filtering on gives "C:P:1". Other settings fields, such as split adjustment, don't change it.
    */
   private static String settingsKey(ChartSettingsItem settings) {
      StringBuilder builder = (new StringBuilder()).append(settings.compression.toString()).append(":").append(settings.period.toString()).append(":");
      String glitchFlag;
      if(settings.filterGlitches) {
         glitchFlag = "1";
      } else {
         glitchFlag = "0";
      }

      return builder.append(glitchFlag).toString();
   }

   /**
    * Appends the indicator name, e.g. "C:P:1:" then the name; rebuildSeries stores indicators
    * under this key and resolveOperand rebuilds it from the alert's settings.
    */
   protected static String indicatorKey(String indicatorName, ChartSettingsItem settings) {
      return settingsKey(settings) + ":" + indicatorName;
   }

   public synchronized void setListener(CompletionCallback listener) {
      this.listener = listener;
   }

   /**
    * running is set first because rebuildSeries does nothing while it is false. rebuildSeries
    * replaces the maps and doesn't destroy series already built.
    */
   public void start(boolean historical) {
      this.running = true;
      this.historical = historical;
      this.tickCount = 0;
      this.seriesNotified = false;
      this.rebuildSeries();
   }

   /**
    * Without a prior start running is false and only the flag is cleared, so the maps created in
    * rebuildSeries are never touched null. The series map stays filled; the next start replaces
    * it.
    */
   public synchronized void stop() {
      if(this.running) {
         // The hub is subscribed only when settings-less alerts exist, so it is only stopped then.
         if(this.pendingAlerts.size() > 0) {
            this.subscriber.unsubscribeAll();
            this.pendingAlerts.clear();
            this.subscriber.stop();
         }

         Iterator iterator = this.alertsBySeries.keySet().iterator();

         while(iterator.hasNext()) {
            DataSeries series = (DataSeries)iterator.next();
            series.destroy();
         }

         if(this.indicatorsByKey != null) {
            this.indicatorsByKey.clear();
         }
      }

      this.running = false;
   }

   /**
    * Takes an alert off the running feeds: the quote subscription stops when its last quote alert
    * goes, and a series is destroyed when its last alert goes. The alert stays in the alerts list,
    * so toJSON still writes it. With no feed left the bundle stops running.
    */
   public synchronized void removeAlert(IAlert alert) {
      if(this.running) {
         if(this.pendingAlerts.remove(alert) && this.pendingAlerts.size() == 0) {
            this.subscriber.unsubscribeAll();
            this.subscriber.stop();
         }

         Iterator iterator = this.alertsBySeries.keySet().iterator();

         while(iterator.hasNext()) {
            DataSeries series = (DataSeries)iterator.next();
            if(((ArrayList)this.alertsBySeries.get(series)).remove(alert) && ((ArrayList)this.alertsBySeries.get(series)).size() == 0) {
               series.destroy();

               this.alertsBySeries.remove(series);
               // Leaving right after the map changes avoids going on over a key set that was just
               // modified.
               break;
            }
         }

         if(this.pendingAlerts.size() == 0 && this.alertsBySeries.size() == 0) {
            if(this.indicatorsByKey != null) {
               this.indicatorsByKey.clear();
            }

            this.running = false;
         }
      }

   }

   /**
    * Writes name, symbol and each alert's object in list order, active or not.
    */
   public JSONObject toJSON() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("name", this.name);
      json.put("symbol", this.symbol.toObject());
      JSONArray alertsJson = new JSONArray();
      Iterator iterator = this.alerts.iterator();

      while(iterator.hasNext()) {
         IAlert alert = (IAlert)iterator.next();
         alertsJson.put(alert.toObject());
      }

      json.put("alerts", alertsJson);
      return json;
   }

   @Override
   public void onError(int code, int detail, String message) {
   }

   @Override
   public void onCountChanged(int count) {
   }

   /**
    * An out-of-range index gives null rather than throwing.
    */
   public IAlert getAlert(int index) {
      return index >= 0 && index < this.alerts.size() ? (IAlert)this.alerts.get(index) : null;
   }

   /**
    * Returns the live list, so changes by the caller change the bundle.
    */
   public Collection getAlerts() {
      return this.alerts;
   }

   @Override
   public synchronized void onDataReady(DataSeries series) {
      // Counted before the historical check, but in historical mode no alert is fed and no
      // completion is reported.
      ++this.tickCount;
      if(this.historical) {
         return;
      }

      List seriesAlerts = (List)this.alertsBySeries.get(series);
      if(seriesAlerts != null) {
         List bars = series.getAll();
         // Only the newest bar's time is passed; a series with no bars yet feeds nothing but still
         // counts toward completion.
         if(bars.size() > 0) {
            // A copy, as a run-once alert that triggers is taken off this list.
            Iterator iterator = new ArrayList(seriesAlerts).iterator();

            while(iterator.hasNext()) {
               IAlert alert = (IAlert)iterator.next();
               alert.tickReceived(((PriceBar)bars.get(bars.size() - 1)).time);
            }
         }
      }

      // Every series has delivered its data; a series whose alerts were all taken off is gone.
      if(!this.seriesNotified && this.tickCount >= this.alertsBySeries.size()) {
         // Calls are counted, not distinct series: with two series the second call, from either,
         // makes tickCount 2 and reports completion.
         this.seriesNotified = true;
         this.notifyListener();
      }
   }

   @Override
   public synchronized void onQuotes(SymbolQuote[] quotes) {
      if(quotes.length > 0 && this.pendingAlerts != null) {
         for(int index = 0; index < quotes.length; ++index) {
            // Only the first quote whose symbol equals this bundle's code is used; the return
            // below skips the rest of the array.
            if(quotes[index].getSymbol() != null && this.symbol != null && quotes[index].getSymbol().compareTo(this.symbol.getCode()) == 0) {
               this.lastPrice = NetworkUtils.parseDouble(quotes[index].getName());
               // A copy, as a run-once alert that triggers is taken off this list.
               Iterator iterator = new ArrayList(this.pendingAlerts).iterator();

               while(iterator.hasNext()) {
                  IAlert alert = (IAlert)iterator.next();
                  // These alerts have no settings, so the tick time is the current time truncated
                  // to the default compression (Daily): a quote alert fires at most once a day.
                  alert.tickReceived(TimeframeUtil.truncateToPeriod(new Date(), Timeframe.Daily));
               }

               // A single run of a bundle fed by quotes only is done once its first quote is checked.
               if(!this.historical && this.alertsBySeries.size() == 0 && ++this.tickCount == 1) {
                  // Because of the && order, tickCount grows here only for a non-historical
                  // quote-only bundle, so only its first matching quote reaches this call.
                  this.notifyListener();
               }

               return;
            }
         }
      }
   }

   public String getName() {
      return this.name;
   }

   public SymbolDetails getSymbol() {
      return this.symbol;
   }

   @Override
   public synchronized void onBarChanged(DataSeries series, PriceBar bar, boolean isNew) {
      // Each bar update passes that bar's time to its series' alerts, in historical mode too, and
      // doesn't count toward completion. The null check covers calls before start has built the
      // map.
      if(this.alertsBySeries != null) {
         List seriesAlerts = (List)this.alertsBySeries.get(series);
         if(seriesAlerts != null) {
            Iterator iterator = new ArrayList(seriesAlerts).iterator();

            while(iterator.hasNext()) {
               IAlert alert = (IAlert)iterator.next();
               alert.tickReceived(bar.time);
            }
         }
      }

   }

   /**
    * Gives the value an alert operand refers to, or NaN when the reference or alert is null, no
    * bars are found or the index is out of range.
    */
   public synchronized double resolveOperand(IAlert alert, AlertOperandReference reference) {
      if(reference != null && alert != null) {
         if(!reference.usingBarField()) {
            return this.lastPrice;
         }

         List bars = null;
         if(reference.getSource().compareTo("__symbol__") == 0) {
            // Bars of the series that feeds this alert.
            if(this.alertsBySeries != null) {
               Iterator seriesIterator = this.alertsBySeries.keySet().iterator();

               while(seriesIterator.hasNext()) {
                  DataSeries series = (DataSeries)seriesIterator.next();
                  Iterator alertIterator = ((ArrayList)this.alertsBySeries.get(series)).iterator();

                  while(alertIterator.hasNext()) {
                     // Matched by identity; the first group holding the alert wins.
                     if(((IAlert)alertIterator.next()) == alert) {
                        bars = series.getAll();
                        break;
                     }
                  }

                  if(bars != null) {
                     break;
                  }
               }
            }
         } else {
            // Points of the named curve of an indicator.
            String key = indicatorKey(reference.getSource(), alert.getSettings());
            IndicatorBase indicator = null;
            if(this.indicatorsByKey != null) {
               indicator = (IndicatorBase)this.indicatorsByKey.get(key);
            }

            if(indicator != null) {
               Iterator curveIterator = indicator.getCurves().iterator();

               while(curveIterator.hasNext()) {
                  SeriesSpec curve = (SeriesSpec)curveIterator.next();
                  String label = curve.getLabel();
                  // The curve is picked by a label equal to the reference's curve name; unlabeled
                  // curves are skipped.
                  if(label != null && label.compareTo(reference.getCurveName()) == 0) {
                     bars = curve.points;
                     break;
                  }
               }
            }
         }

         if(bars != null && bars.size() > 0) {
            try {
               // Current takes the last bar and any other time the one before: with 5 bars the
               // indexes are 4 and 3. With one bar the previous index is -1, get throws, and NaN
               // is returned.
               int index = reference.getBarFieldTime() == AlertOperandReference.BarTime.Current ? bars.size() - 1 : bars.size() - 2;
               return PriceField.priceOf((PriceBar)bars.get(index), reference.getField());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      return Double.NaN;
   }

   /**
    * Only adds to the list: the alert's bundle isn't set and it gets no feed until the next start
    * rebuilds the series.
    */
   public void addAlert(int index, IAlert alert) {
      if(index >= 0) {
         this.alerts.add(index, alert);
      } else {
         this.alerts.add(alert);
      }

   }

   /**
    * Reads the listener under the lock setListener uses and calls onComplete while still holding
    * it.
    */
   protected synchronized void notifyListener() {
      CompletionCallback listener = this.listener;
      if(listener != null) {
         listener.onComplete();
      }

   }

   /**
    * Groups active alerts by the JSON text of their settings; each group with settings gets one
    * loader, configured from them with this bundle as listener, plus the indicators the settings
    * list. Inactive alerts get no feed.
    */
   protected synchronized void rebuildSeries() {
      if(this.running) {
         this.alertsBySeries = new HashMap();
         this.pendingAlerts = new ArrayList();
         // Series shared by alerts with the same settings.
         HashMap seriesBySettings = new HashMap();
         this.indicatorsByKey = new Hashtable();
         Iterator iterator = this.alerts.iterator();

         while(iterator.hasNext()) {
            IAlert alert = (IAlert)iterator.next();
            if(!alert.isActive()) {
               continue;
            }

            ChartSettingsItem settings = alert.getSettings();
            String settingsJson;
            if(settings != null) {
               settingsJson = settings.toJSON().toString();
            } else {
               settingsJson = "";
            }

            if(!seriesBySettings.containsKey(settingsJson)) {
               AutoRefreshLoader loader = null;
               if(settings != null) {
                  loader = new AutoRefreshLoader(this.provider, this.historical);
                  loader.configure(this.symbol, settings.compression, settings.alignDataToSmallestCurve, this, null);
                  loader.setSpikeFilter(settings.filterGlitches);
                  loader.setEnabled(settings.adjustForSplits);
                  loader.setFutureCount(0);
                  IndicatorConfig[] configs = ChartSettingsItem.getIndicators(settings.indicatorsJSON);
                  if(configs != null) {
                     // Only configs the registry reports available are built; one that throws
                     // while being created is logged and skipped, so the series still loads.
                     IndicatorConfig[] available = IndicatorConfigRegistry.getInstance().filterAvailableConfigs(configs);

                     for(int index = 0; index < available.length; ++index) {
                        IndicatorBase indicator;

                        try {
                           indicator = IndicatorBase.createIndicator(available[index]);
                        } catch (Throwable e) {
                           e.printStackTrace();
                           indicator = null;
                        }

                        if(indicator != null) {
                           loader.addConsumer(indicator);
                           // Settings with the same compression, period and glitch flag give the
                           // same key, so a later indicator of the same name replaces the earlier
                           // one here.
                           this.indicatorsByKey.put(indicatorKey(available[index].getName(), settings), indicator);
                        }
                     }
                  }

                  // The loader is the map key, so a callback finds this group only when it passes
                  // that loader as its series.
                  this.alertsBySeries.put(loader, new ArrayList());
               }

               // Stored even when null, so later settings-less alerts skip this block and go to
               // pendingAlerts.
               seriesBySettings.put(settingsJson, loader);
            }

            List target;
            if(settings != null) {
               target = (ArrayList)this.alertsBySeries.get(seriesBySettings.get(settingsJson));
            } else {
               target = this.pendingAlerts;
            }

            target.add(alert);
         }

         // The quote feed starts only when some alert has no settings.
         if(this.pendingAlerts.size() > 0) {
            this.subscriber.subscribeQuotes(new SymbolDetails[]{this.symbol});
            this.subscriber.start();
            this.subscriber.startRefreshThread();
         }

         Iterator seriesIterator = this.alertsBySeries.keySet().iterator();

         while(seriesIterator.hasNext()) {
            DataSeries series = (DataSeries)seriesIterator.next();
            // Every group has at least one alert, since a loader is added only for an alert then
            // put in its list; the first alert's settings stand for the group.
            FinancialChart.isPeriodCovered(series, ((IAlert)((ArrayList)this.alertsBySeries.get(series)).get(0)).getSettings());
         }
      }

   }
}
