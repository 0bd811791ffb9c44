package com.ralvevex.ChartProCommon.Chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralvevex.ChartProCommon.ChartApplication;
import com.ralvevex.ChartProCommon.R;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.WorkspaceManager;
import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorBase;
import com.ralvevex.ChartProCommon.Chart.Indicators.VolumeIndicator;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Chart.Preferences.ChartPreferences;
import com.ralvevex.ChartProCommon.Chart.Preferences.ChooseIndicatorActivity;
import com.ralvevex.ChartProCommon.Chart.Templates.ManageTemplateList;
import com.ralvevex.ChartProCommon.Misc.ActivityResultData;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;
import com.ralvevex.ChartProCommon.Misc.EnumAdapter;
import com.ralvevex.ChartProCommon.Misc.FeatureGate;
import com.ralvevex.ChartProCommon.Misc.ProviderHolder;
import com.ralvevex.ChartProCommon.Misc.ScrollCallback;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.News.NewsListController;
import com.ralvevex.ChartProCommon.Portfolio.Order;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Portfolio.PortfolioRow;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import com.ralvevex.ChartProCommon.Service.ServiceRequestQueue;
import com.ralvevex.ChartProCommon.Service.SubscriptionHub;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.Service.SymbolInfo;
import com.ralvevex.ChartProCommon.Service.SymbolQuote;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.DestroyFailedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.market.AccountState;

import app.chart.AutoRefreshLoader;
import app.chart.DataSeries;
import app.chart.SeriesListener;
import app.chart.SeriesSpec;
import app.chart.Timeframe;
import app.chart.TimeframeUtil;

import app.chart.drawing.AnnotationKind;
import app.chart.drawing.ChartDrawing;
import app.chart.drawing.DrawingType;
import app.chart.drawing.ToolSpinnerAdapter;

import event.EventListener;
import event.RangeEvent;
import event.RangeListener;
import event.ResizeEvent;
import event.ResizeListener;
import event.ScaleEvent;
import event.ScaleListener;
import event.ScrollEvent;
import event.ScrollListener;
import event.ScrollMode;
import event.ValueEvent;

import util.NumberFormatter;

import com.ralvevex.ChartProCommon.Service.OrderPreview;
import com.ralvevex.ChartProCommon.Service.OrderResponseHandler;
import com.ralvevex.ChartProCommon.Service.QuoteResponseHandler;

import core.ChartCore;

import chart.render.ChartConfig;
import chart.render.LineType;
import chart.render.SeriesType;

import chart.ChartTemplateStore;

/**
 * The view, scroll-bar, divider, news, loader, quote and account listeners registered in onCreate,
 * createChartView, setupNewsFeed and setupTradeControls all point back at this activity, so each
 * callback below can be reached from several sources.
 */
public class FinancialChart extends BaseAdActivity implements ScaleListener, SeriesListener, EventListener, ScrollListener,
        ResizeListener, RangeListener, DividedLayout.DividerChangeListener, NewsListController.ChangeListener,
        QuoteResponseHandler, OrderResponseHandler {

    /**
     * Bits for pendingRefreshFlags; requestRefresh ORs them together and refreshChart tests them
     * one by one, so each must be a distinct power of two. FLAG_DATA rebuilds view curves,
     * FLAG_INDICATORS reconfigures every view and recomputes label padding, FLAG_STYLE
     * reconfigures views without the padding step, FLAG_SCROLL updates the scroll bar, FLAG_VIEW
     * redraws after the scroll position moved, and FLAG_RELOAD restores saved drawings during a
     * reconfiguration pass.
     */
    protected final int FLAG_DATA=0x01;
    protected final int FLAG_INDICATORS=0x02;
    protected final int FLAG_STYLE=0x04;
    protected final int FLAG_SCROLL=0x08;
    protected final int FLAG_VIEW=0x10;
    protected final int FLAG_RELOAD=0x20;

    /**
     * Bar count applied whenever period or compression changes and when neither a shown nor a
     * stored count exists yet; see resetBarCountAndReload, applyChartPreferencesResult and
     * onDataReady.
     */
    private final int DEFAULT_BARS=50;
    private final int MIN_BARS=5;

    private final boolean DEFAULT_ENABLED_A=true, DEFAULT_ENABLED_B=true;
    private final int MAX_VIEWS=2;

    private final boolean DEFAULT_SHOW=true;

    /**
     * ZOOM_STEP is a percentage: zoomChart(20) shows 20 percent fewer bars and zoomChart(-20) 20
     * percent more. MAX_SCROLL_OFFSET caps how many empty future bars getMaxScrollOffset allows at
     * the right edge.
     */
    private final int ZOOM_STEP=20, MAX_SCROLL_OFFSET=20;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * RELOAD_REQUEST is acted on only when the child returns RESULT_OK.
     */
    private final int SETTINGS_REQUEST=1, INDICATOR_CHOOSE_REQUEST=2, CHOOSE_TEMPLATE_REQUEST=3, SET_THEME_REQUEST=4, RELOAD_REQUEST=5;

    /**
     * Key in the ChartProSettings preferences; a missing value counts as true, so the tip is shown
     * until its OK button stores false.
     */
    private final String LEFT_RIGHT_TIP_KEY="showLeftRightTip";

    /**
     * Series renderer built by the current theme for chartType in updateRenderer; refreshChart
     * puts it into every view's ChartConfig and turns the axis on only when it is a LineType.
     */
    private SeriesType chartStyle;
    /**
     * Null until onCreateOptionsMenu runs; refreshMenuItems, setDrawingMenuItemsVisible and
     * updateOverlayToolbar skip their menu work while it is null.
     */
    private Menu optionsMenu2;
    /**
     * Set by onDividerChanged so persistChartState saves divider positions even when the settings
     * JSON did not change.
     */
    private boolean settingsChanged;
    /**
     * Bars read from the offline cache file in loadDataProvider, or null. While it is non-null,
     * reloadSymbolData starts waitForLayoutAndRefresh on a background thread, which sets it back
     * to null after handing off to onDataReady.
     */
    private List cachedChartData;
    /**
     * Bar count the views last reported from applyRangeData. Integer.MAX_VALUE marks a
     * FLAG_INDICATORS pass still waiting for a real count, and 0 means a view could not be set up;
     * refreshView does nothing while the value is 0 or less.
     */
    private int pendingBarCount;
    /**
     * One SeriesState per created indicator, pairing the instance with the ChartView it draws
     * into; cleared and refilled in rebuildIndicators.
     */
    private ArrayList seriesList=new ArrayList();
    /**
     * Number of bars actually shown, set by refreshView through countCurveBars; refreshChart
     * compares it with the wanted count to lower the stored setting, and zoomChart scales from it.
     */
    private int barCount;
    private String symbol;
    private String stockExchange;
    /**
     * Taken from the intent or saved state; updateOverlayToolbar shows the previous and next
     * symbol controls only when it is true.
     */
    private boolean symbolListEnabled;
    /**
     * Symbols whose data is still expected; reloadSymbolData adds the loader's symbol,
     * removeFromPending drops it, and the loader callback runs onDataReady only once the list is
     * empty.
     */
    private ArrayList pendingSymbols=new ArrayList();
    private ChartType chartType= ChartType.Candlestick;
    /**
     * Indicator setup for the current symbol, parsed from settings.indicatorsJSON;
     * rebuildIndicators creates one indicator per entry the registry reports as available.
     */
    private IndicatorConfig[] indicatorConfigs;
    /**
     * Pixel width reserved for the price axis labels, recomputed in computeLabelPadding from the
     * widest formatted close price and passed to every view in refreshChart.
     */
    private int labelPadding=50;
    private DataSeries dataProvider;
    private View newsPanelView;
    private NewsListController newsFeed;
    private SubscriptionHub quoteSubscription;
    private String[] accountNames;
    /**
     * FLAG_ bits waiting for refreshChart; cleared there once pendingBarCount is no longer
     * Integer.MAX_VALUE.
     */
    private int pendingRefreshFlags=0;
    /**
     * Scroll position at the last FLAG_VIEW redraw; refreshChart rebuilds curves for a scroll only
     * when the scroll bar has moved away from it.
     */
    private int lastScrollPos=0;
    /**
     * Bar times refilled by collectLabels and passed to each view as axis labels alongside its
     * curves.
     */
    private ArrayList labelList;
    /**
     * Replaced in checkInitialization by computeMaxBarCount; zoomChart uses it as the smallest bar
     * count and getMaxScrollOffset as a limit on future bars.
     */
    private int maxBarCount=3;
    /**
     * Current drawing tool shared by all views; None means normal mode with the usual menu items
     * and overlay toolbar.
     */
    private DrawingType drawingMode=DrawingType.None;

    /**
     * Per-symbol settings keyed by symbol code, shared by all instances and the static helpers.
     * loadCacheSymbols fills it from the workspace once until resetCache clears it, and
     * writeSettingsCache always writes the whole map back.
     */
    private static Hashtable cacheMap=new Hashtable();
    /**
     * True once loadCacheSymbols has read the workspace; initCache uses the previous value to run
     * restoreCachedCharts only on the first load.
     */
    private static boolean cacheLoaded;

    /**
     * Returns the measured text width plus a 5-pixel margin using a new anti-aliased Paint;
     * computeLabelPadding calls it once per non-empty bar of every curve, so its cost grows with
     * the data size.
     */
    private float measureLabelWidth(String caption)
    {
        Paint labelPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        int margin=5;
        return (float) ((ChartView.measureText(labelPaint, this, caption).width())+margin);
    }

    /**
     * Called from the tool-size spinner with position+1, so sizes start at 1 and spinner position
     * 0 means size 1.
     */
    private void setAllDrawingToolsSize(int value)
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView chartView= (ChartView) views.get(i1);
            chartView.setDrawingToolsSize(value);
        }
    }

    /**
     * Lists only the chart types AppHelper.hasChartType allows for this symbol and compression, so
     * dialog positions differ from type codes and typeCodes maps a position back to its code. If
     * the current type is filtered out, itemIndex stays -1 and nothing is preselected.
     */
    private void showChartTypeDialog()
    {
        ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);
        String[] chartTypeNames=getResources().getStringArray(R.array.chartTypeNames);

        SymbolDetails symbolInfo=SymbolDataCache.getInstance().get(this.symbol);
        ChartSettingsItem settings=getSettings(this.symbol);

        int itemIndex=-1;
        final ArrayList<Integer> typeCodes=new ArrayList<Integer>();
        for (int i = 0; i<chartTypeNames.length; i++) {
            if (!AppHelper.hasChartType(symbolInfo, settings.compression, i))
                continue;
            adapter.add(chartTypeNames[i]);
            typeCodes.add(i);
            if (settings.type.getCode()==i)
                itemIndex=typeCodes.size()-1;
        }
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.chartTypeTitle);
        b.setSingleChoiceItems(adapter, itemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChartSettingsItem settings= getSettings(symbol);
                // Picking the current type only closes the dialog. Otherwise the type becomes a
                // permanent setting, the renderer is rebuilt, and FLAG_INDICATORS makes
                // refreshChart reconfigure every view with the new series type.
                if (settings.type.getCode()!=typeCodes.get(which)) {
                    settings.type= ChartType.fromCode(typeCodes.get(which));
                    settings.isTemporary=false;
                    chartType=settings.type;
                    updateChartTypeIcon();
                    saveSettingsCache();
                    updateRenderer();
                    requestRefresh(FLAG_INDICATORS);
                    refreshChart();
                }
                dialog.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        b.create().show();
    }

    /**
     * Precondition: optionsMenu2 is set, as the menu items are dereferenced directly;
     * onCreateOptionsMenu assigns the menu before calling this.
     */
    private void setDrawingButtonsVisible(boolean value)
    {
        findViewById(R.id.drawingToolSpinner).setVisibility(value ? View.VISIBLE : View.GONE);
        optionsMenu2.findItem(R.id.menuDrawingSelect).setVisible(value);
        optionsMenu2.findItem(R.id.menuDrawingDone).setVisible(value);
    }

    /**
     * Copies only compression and period from a ChartSettingsItem passed with the notification
     * extra, then saves; any other Parcelable type is ignored. getSettings creates the entry if
     * the symbol has none yet.
     */
    private static void copySettingsFromParcel(String symbolCode, Parcelable parcel)
    {
        if (parcel instanceof ChartSettingsItem) {
            ChartSettingsItem settings= getSettings(symbolCode);
            ChartSettingsItem extra=(ChartSettingsItem) parcel;
            settings.compression =extra.compression;
            settings.period =extra.period;
            saveSettingsCache();
        }
    }

    /**
     * Lists the bar sizes from AppHelper.getFilteredBars with display name and short code.
     * Identity comparison finds the current one, so itemIndex stays -1 when the stored compression
     * is not in the filtered list.
     */
    private void showCompressionDialog()
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        final Timeframe[] bars=AppHelper.getFilteredBars(SymbolDataCache.getInstance().get(this.symbol));
        ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);

        int itemIndex=-1;
        for (int i1=0; i1<bars.length; i1++) {
            Timeframe range=bars[i1];
            adapter.add(range.getDisplayName(this)+" ("+range.toString()+")");
            if (range==settings.compression)
                itemIndex=i1;
        }

        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.compressionTitle);
        b.setSingleChoiceItems(adapter, itemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Timeframe compression=bars[which];
                ChartSettingsItem settings= getSettings(symbol);
                if (settings.compression!=compression) {

                    SymbolDetails info= SymbolDataCache.getInstance().get(symbol);
                    TimeRange[] ranges= ChartManager.getInstance().getAvailableCharts(info, compression);
                    boolean update=false;

                    // Crossing between intraday and non-intraday compression also replaces the
                    // period with the first range of the new kind, since the old period belongs to
                    // the other range list. For example moving from a daily to an intraday bar
                    // sets period to filterIntraday(ranges)[0]; staying within the same kind keeps
                    // the period.
                    if (Timeframe.isIntraday(compression) && !Timeframe.isIntraday(settings.compression)) {
                        TimeRange[] intraRange=TimeRange.filterIntraday(ranges);
                        settings.period =intraRange[0];
                        update=true;
                    } else
                    if (!Timeframe.isIntraday(compression) && Timeframe.isIntraday(settings.compression)) {
                        TimeRange[] histRange=TimeRange.filterChartRanges(ranges);
                        settings.period =histRange[0];
                        update=true;
                    }

                    // When the period was replaced, refreshMenuItems updates both the period and
                    // compression titles; otherwise only the compression title needs changing.
                    settings.compression =compression;
                    if (update) {
                        refreshMenuItems();
                    } else {
                        updateCompressionTitle();
                    }
                    resetBarCountAndReload(settings);
                    onChartChanged();
                }
                dialog.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        b.create().show();
    }

    /**
     * The previous and next symbol items and the overlay panel appear only in normal (non-drawing)
     * mode with the symbol list enabled, and never on a portrait screen narrower than 640 dp. For
     * example a 411 dp portrait phone hides them even with symbolListEnabled true, while the same
     * phone in landscape shows them.
     */
    private void updateOverlayToolbar(boolean normalMode)
    {
        boolean enabled=normalMode && symbolListEnabled;
        Configuration config=getResources().getConfiguration();
        boolean layoutDisabled=config.orientation==Configuration.ORIENTATION_PORTRAIT
                && config.screenWidthDp<640;
        boolean value=enabled && !layoutDisabled;
        if (optionsMenu2 !=null) {
            optionsMenu2.findItem(R.id.menuPrevSymbol).setVisible(value);
            optionsMenu2.findItem(R.id.menuNextSymbol).setVisible(value);
        }
        View buttonsPanel=findViewById(R.id.overlayToolbar);
        ChartSettingsItem settings=getSettings(symbol);
        // Invisible hides the panel outright; the other positions choose left or right and top or
        // bottom. Each opposite rule is reset with 0 so a previous position does not leave the
        // panel anchored to both edges.
        if (layoutDisabled || settings.overlayToolbarPosition == LegendPosition.Invisible) {
            buttonsPanel.setVisibility(View.GONE);
        } else {
            buttonsPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) buttonsPanel.getLayoutParams();
            if (settings.overlayToolbarPosition == LegendPosition.TopLeft || settings.overlayToolbarPosition == LegendPosition.BottomLeft) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }
            if (settings.overlayToolbarPosition == LegendPosition.TopLeft || settings.overlayToolbarPosition == LegendPosition.TopRight) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }
            buttonsPanel.setLayoutParams(params);
            buttonsPanel.invalidate();
        }
    }

    /**
     * Re-derives settings (applying a template when they are temporary), rebuilds the renderer and
     * recreates indicators. Its callers then reload data or request a refresh, as nothing is drawn
     * here.
     */
    private void resetChartData()
    {
        prepareChartState();
        updateRenderer();
        rebuildIndicators();
    }

    /**
     * Maps a drawing toolbar item id to a tool and applies it through setDrawingMode. Line, trend
     * line, channel and the three Fibonacci tools also show a hint toast; unknown ids fall back to
     * None.
     */
    private void onDrawingToolSelected(int viewId)
    {
        final HashMap drawingData=new HashMap();
        boolean showToast=false;
        DrawingType drawingType;

        if (viewId==R.id.toolSelect) {
            drawingType=DrawingType.Select;
        } else if (viewId==R.id.toolLine) {
            drawingType=DrawingType.Line;
            showToast=true;
        } else if (viewId==R.id.toolFibonacciFan) {
            drawingType=DrawingType.FibonacciFan;
            showToast=true;
        } else if (viewId==R.id.toolFibonacciArc) {
            drawingType=DrawingType.FibonacciArc;
            showToast=true;
        } else if (viewId==R.id.toolFibonacciRetracements) {
            drawingType=DrawingType.FibonacciRetracements;
            showToast=true;
        } else if (viewId==R.id.toolText) {

            // setDrawingMode at the end of this method runs at once with Text and the still empty
            // map. The OK handler later puts the entered text into that same map, sets drawingMode
            // to Select so the unchanged-mode check in setDrawingMode does not return early, and
            // applies Text again with the text present.
            drawingType=DrawingType.Text;

            AlertDialog.Builder b=new AlertDialog.Builder(this);
            final EditText editText=new EditText(this);
            b.setTitle(R.string.textDrawingTitle);
            b.setView(editText);
            final DrawingType pendingType=drawingType;
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.showToastResourceAt(R.string.textDrawingSaved, Toast.LENGTH_LONG, Gravity.TOP);
                    Editable text=editText.getText();
                    drawingData.put(AnnotationKind.Text, text);
                    drawingMode=DrawingType.Select;
                    setDrawingMode(pendingType, drawingData);
                }
            });
            b.setNegativeButton(R.string.cancel, null);
            b.show();

        } else if (viewId==R.id.toolTrendLine) {
            drawingType=DrawingType.TrendLine;
            showToast=true;
        } else if (viewId==R.id.toolChannel) {
            drawingType=DrawingType.Channel;
            showToast=true;
        } else if (viewId==R.id.toolClearAll) {
            // setDrawingMode(None) at the end runs before the confirmation is answered, so the
            // current drawings are saved first; they are removed only when the user presses OK.
            drawingType=DrawingType.None;

            AlertDialog.Builder b=new AlertDialog.Builder(this);
            b.setMessage(R.string.confirmClearDrawings);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearAllDrawingTools();
                }

            });
            b.setNegativeButton(R.string.cancel, null);
            b.show();
        } else {
            drawingType=DrawingType.None;
        }

        if (showToast) {
            AppHelper.showToastResourceAt(R.string.drawingToolHint, Toast.LENGTH_LONG, Gravity.TOP);
        }

        setDrawingMode(drawingType, drawingData);
    }

    /**
     * Shows or hides the news panel and records the choice in the workspace under newsPanelShown,
     * which setupNewsPanel reads on the next start. Divider positions are restored after a 100 ms
     * delay and recalculated in a further posted step, giving the layout time to take the new
     * panel size first.
     */
    private void setNewsPanelShown(boolean value)
    {
        newsPanelView.setVisibility(value ? View.VISIBLE : View.GONE);

        JSONObject jWorkspace=WorkspaceManager.getInstance().getWorkspace();
        try {
            jWorkspace.put("newsPanelShown", value);
            WorkspaceManager.getInstance().applyWorkspace(jWorkspace);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreDividerPositions();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getChartLayout().updateDividerPositions();
                    }
                });

            }
        }, 100);
    }

    /**
     * Runs on the background thread started by reloadSymbolData when cached bars exist. It polls
     * every 100 ms until no view has both width and height zero, then posts onDataReady to the UI
     * thread and drops cachedChartData. The loop ends without that hand-off once cachedChartData
     * is null, no symbol is pending, or pendingBarCount is something other than 0 or
     * Integer.MAX_VALUE.
     */
    private void waitForLayoutAndRefresh()
    {
        while (true) {
            if (cachedChartData==null || !(pendingSymbols.size()!=0 && (pendingBarCount==0 || pendingBarCount==Integer.MAX_VALUE)))
                break;
            boolean isLayout=true;
            ArrayList<View> views= getChartLayout().getViews();
            for (int i = 0; i< views.size(); i++)
                if (views.get(i).getWidth()==0 && views.get(i).getHeight()==0) {
                    isLayout = false;
                    break;
                }
            if (isLayout) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDataReady();
                    }
                });
                cachedChartData=null;
                break;

            } else
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Stores the list returned by ChooseIndicatorActivity into indicatorsJSON before comparing. A
     * list of the same length whose entries equal the current ones in order ends the method there;
     * otherwise the settings become permanent, the template selection is dropped, alerts are
     * pruned against the new settings and indicators are rebuilt.
     */
    private void applyIndicatorResult(Intent data, String symbolCode)
    {
        ChartSettingsItem settings=getSettings(symbolCode);
        settings.indicatorsJSON =data.getStringExtra("IndicatorList");
        IndicatorConfig[] indicators=ChartSettingsItem.getIndicators(settings.indicatorsJSON);
        if (this.indicatorConfigs!=null && this.indicatorConfigs.length==indicators.length) {
            boolean changed=false;
            for (int i1 = 0; i1 < this.indicatorConfigs.length; i1++) {
                if (!this.indicatorConfigs[i1].equals(indicators[i1])) {
                    changed=true;
                    break;
                }
            }
            if (!changed)
                return;
        }
        settings.isTemporary=false;
        settings.selectedTemplateIndex =-1;
        saveSettingsCache();
        AlertManager.pruneAlertsForItem(this.symbol, settings);
        // While the loader reports invalid data the shown count is taken from the stored setting,
        // so the next refresh starts from the saved zoom.
        if (dataProvider.isInvalid()) {
            this.barCount =settings.barCount;
        }
        this.indicatorConfigs =indicators;
        rebuildIndicators();
        requestRefresh(FLAG_INDICATORS);
    }

    /**
     * Landscape is forced only when the symbol's forceLandscape setting is on; otherwise the
     * system chooses the orientation.
     */
    private void applyOrientationLock()
    {
        boolean lock=getSettings(this.symbol).forceLandscape;
        setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Dispatches toolbar panel item ids using the loader's symbol code. The preferences and
     * template screens receive the current ChartSettingsItem as a Parcelable and answer through
     * onActivityResult with the matching request code; zoom steps by ZOOM_STEP percent.
     */
    private void onToolbarAction(int viewId)
    {
        final String symbolCode=this.dataProvider.getService().getCode();
        if (viewId==R.id.actionChartPreferences) {
            Intent data=new Intent(this, ChartPreferences.class);
            data.putExtra("chartPreferences", (Parcelable) getSettings(symbolCode));
            data.putExtra("symbol", symbolCode);
            startActivityForResult(data, SETTINGS_REQUEST);
        } else if (viewId==R.id.actionSymbolInfo) {
            ChartCore.getAlerts().openAlertList(this, this.dataProvider.getService());
        } else if (viewId==R.id.actionIndicators) {
            Intent data=new Intent(this, ChooseIndicatorActivity.class);
            // The indicator JSON is passed only when the symbol already has a cache entry, because
            // calling getSettings would otherwise create one.
            if (cacheMap.containsKey(symbolCode)) {
                data.putExtra("IndicatorList", getSettings(symbolCode).indicatorsJSON);
            }
            startActivityForResult(data, INDICATOR_CHOOSE_REQUEST);
        } else if (viewId==R.id.actionZoomIn) {
            zoomChart(ZOOM_STEP);
        } else if (viewId==R.id.actionZoomOut) {
            zoomChart(-ZOOM_STEP);
        } else if (viewId==R.id.actionSaveTemplate) {
            AppHelper.showDialog(this, R.string.saveTemplateTitle,
                    R.string.saveTemplateMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChartSettingsItem settings=getSettings(symbolCode);
                            // A copy is saved so the live settings keep their own name and divider
                            // positions; the copy gets the current divider layout and a null name
                            // before saveAsTemplate.
                            ChartSettingsItem item=new ChartSettingsItem();
                            item.copyFrom(settings);
                            saveDividerPositions(item);
                            item.name=null;
                            saveAsTemplate(item);
                        }
                    });
        }
        else if (viewId==R.id.actionManageTemplates) {
            Intent data=new Intent(this, ManageTemplateList.class);
            data.putExtra("settings", (Parcelable) getSettings(this.symbol));
            startActivityForResult(data, CHOOSE_TEMPLATE_REQUEST);
        }
        else if (viewId==R.id.actionChartTheme) {
            Intent data=new Intent(this, ChooseChartTheme.class);
            startActivityForResult(data, SET_THEME_REQUEST);
        }
    }

    /**
     * Returns barCount capped by the length of the first curve, or 0 without curves. For example a
     * wanted count of 50 with only 30 points gives 30.
     */
    private int countCurveBars(ArrayList curves, int barCount, int pendingBarCount)
    {
        int result;

        if (curves.size()>0)
            result=Math.min(barCount, ((SeriesSpec)curves.get(0)).points.size());
        else
            result=0;

        return result;
    }

    /**
     * Offers the chart ranges or the intraday ranges for the current compression, the same split
     * showCompressionDialog and createPeriodSpinner use, and preselects the stored period by
     * identity.
     */
    private void showPeriodDialog()
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        SymbolDetails symbolInfo= SymbolDataCache.getInstance().get(this.symbol);
        final TimeRange[] allRanges= ChartManager.getInstance().getAvailableCharts(symbolInfo, settings.compression);
        TimeRange[] ranges= !Timeframe.isIntraday(settings.compression) ?
                TimeRange.filterChartRanges(allRanges) :
                TimeRange.filterIntraday(allRanges);

        ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);

        int itemIndex=-1;
        for (int i1=0; i1<ranges.length; i1++) {
            TimeRange range=ranges[i1];
            adapter.add(range.getLabel(this)+" ("+range.toString()+")");
            if (range==settings.period)
                itemIndex=i1;
        }

        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.periodTitle);
        final TimeRange[] list=ranges;
        b.setSingleChoiceItems(adapter, itemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChartSettingsItem settings= getSettings(symbol);
                final TimeRange range=list[which];
                // A new period resets the stored and shown bar count to DEFAULT_BARS and reloads,
                // as the compression dialog does.
                if (settings.period!=range) {
                    settings.period =range;
                    updatePeriodTitle();
                    resetBarCountAndReload(settings);
                }
                dialog.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        b.create().show();
    }

    /**
     * Chart types other than the four listed leave resId at 0 when the icon is set. Requires
     * optionsMenu2 to be set.
     */
    private void updateChartTypeIcon()
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        MenuItem menuItem=optionsMenu2.findItem(R.id.menuChartType);
        int resId=0;
        switch (settings.type) {
            case Line:
                resId=R.drawable.chart_line;
                break;
            case Area:
                resId=R.drawable.chart_area;
                break;
            case Candlestick:
                resId=R.drawable.chart_candlestick;
                break;
            case OHLC:
                resId=R.drawable.chart_ohlc;
                break;
        }
        menuItem.setIcon(resId);
    }

    /**
     * Fills labelList with the time of each bar from getLastN(0), in the same order, so labels
     * line up with the main price curve that collectCurvesForView builds from the same call.
     */
    private void collectLabels()
    {
        this.labelList=new ArrayList();

        List data=this.dataProvider.getLastN(0);
        for (Object i: data) {
            PriceBar curCandle=(PriceBar) i;
            this.labelList.add(curCandle.time);
        }
    }

    /**
     * Save manually configured settings
     */
    private void applyChartPreferencesResult(Intent data, String symbol)
    {
        // Only presentation options are taken from the preferences screen: symbol, indicators, bar
        // count, drawings, cached data, divider positions and crosshair state are saved first and
        // written back after copyFrom, so the returned copy cannot overwrite them.
        if (data.hasExtra("chartPreferences")) {
            ChartSettingsItem extra=(ChartSettingsItem) data.getParcelableExtra("chartPreferences");

            ChartSettingsItem settings=getSettings(symbol);

            TimeRange origRange=settings.period;
            Timeframe compres=settings.compression;
            boolean isAlign=settings.alignDataToSmallestCurve;
            boolean isAdjust =settings.adjustForSplits;
            boolean isShift=settings.chartShift;
            boolean isGlitch =settings.filterGlitches;
            boolean crosshair=settings.showCrosshair;
            boolean fitZoom=settings.zoomToFit;

            String origSymbol=settings.symbol;
            String origIndic=settings.indicatorsJSON;
            int origBar=settings.barCount;
            String origTools=settings.drawingToolsJSON;
            String tempCacheData=settings.cachedDataJson;
            String dividerPos=settings.dividerPositionsJSON;

            settings.copyFrom(extra);

            settings.symbol=origSymbol;
            settings.indicatorsJSON=origIndic;
            settings.isTemporary=false;
            settings.selectedTemplateIndex=-1;
            settings.barCount=origBar;
            settings.drawingToolsJSON=origTools;
            settings.cachedDataJson=tempCacheData;
            settings.dividerPositionsJSON=dividerPos;
            settings.showCrosshair =crosshair;

            // A new period or compression makes the stored zoom meaningless, so both the stored
            // and the shown count return to DEFAULT_BARS.
            if (extra.period!=origRange ||
                    extra.compression!=compres) {
                settings.barCount = DEFAULT_BARS;
                this.barCount = DEFAULT_BARS;
            }

            if (!extra.supportOfflineMode) {
                // Remove symbol data from cache
                deleteCachedFile(toCacheFileName(symbol));
            }

            saveSettingsCache();

            // Compared with the chartType field rather than the old setting, since
            // prepareChartState may already have replaced a type the symbol does not support.
            ChartType type= extra.type;
            if (type!=chartType) {
                chartType = type;
                updateRenderer();
                requestRefresh(FLAG_INDICATORS);
            }

            // Settings already hold the new value: turning chart shift on jumps to scroll position
            // 0, turning it off scrolls past trailing empty bars through computeScrollOffset.
            if (extra.chartShift!=isShift) {
                restoreScrollPosition(true);
                requestRefresh(FLAG_DATA|FLAG_INDICATORS|FLAG_SCROLL);
            }

            if (extra.zoomToFit!=fitZoom) {
                requestRefresh(FLAG_DATA|FLAG_INDICATORS|FLAG_SCROLL);
            }

            // Any change to which bars are fetched or how they are filtered forces
            // reloadSymbolData(true), which deletes the offline file and reconfigures the loader,
            // and alerts are pruned against the new settings.
            if (extra.period!=origRange ||
                    extra.compression!=compres ||
                    extra.adjustForSplits !=isAdjust ||
                    extra.filterGlitches !=isGlitch ||
                    extra.alignDataToSmallestCurve!=isAlign) {
                reloadSymbolData(true);
                AlertManager.pruneAlertsForItem(this.symbol, settings);
            }
            applyOrientationLock();
            updateScrollBarMode();
            updateTradeBarVisibility();
        } else {
            // Without a settings extra the symbol's entry is removed, so getSettings recreates it
            // as a temporary entry and prepareChartState fills it from the default template or
            // built-in defaults.
            if (cacheMap.containsKey(symbol))
                cacheMap.remove(symbol);
            resetChartData();
            reloadSymbolData(false);
        }
        updateOverlayToolbar(this.drawingMode==DrawingType.None);
        refreshMenuItems();
        updateChartTypeIcon();
    }

    private void updateCompressionTitle()
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        optionsMenu2.findItem(R.id.menuCompression).setTitle(settings.compression.toString());
    }

    /**
     * Estimates how many bars fit across the display at 40 pixels each (line width 10 times 4),
     * never fewer than 21. For example a 1080-pixel-wide display gives ceil(1080/40) = 27, while a
     * 720-pixel one gives 18 and is raised to 21.
     */
    private int computeMaxBarCount()
    {
        WindowManager wman=getWindowManager();
        Point size=new Point();
        wman.getDefaultDisplay().getSize(size);
        int width=size.x;
        int lineWidth=10;
        int maxPoints=(int) Math.ceil((width/(lineWidth*4.0)));
        return Math.max(maxPoints, 21);
    }

    private void reloadAfterTemplate()
    {
        reloadSymbolData(true);
    }

    private void updatePeriodTitle()
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        optionsMenu2.findItem(R.id.menuPeriod).setTitle(settings.period.toString());
    }

    /**
     * A different template index marks the settings temporary, so resetChartData makes
     * prepareChartState copy that template into them. With an unchanged index the chart is still
     * rebuilt if the settings were already temporary.
     */
    private void applyTemplateResult(Intent data, String symbolCode)
    {
        ChartSettingsItem item= getSettings(symbolCode);

        int selectedTemplate=data.getIntExtra("selectedTemplateIndex", -1);
        if (selectedTemplate!=item.selectedTemplateIndex) {
            item.selectedTemplateIndex =selectedTemplate;
            item.isTemporary=true;
        }

        if (item.isTemporary) {
            // Reset indicators/style
            resetChartData();
            refreshMenuItems();
            reloadSymbolData(false);
        }
    }

    /**
     * Marks the settings permanent, resets the stored and shown count to DEFAULT_BARS and saves.
     * reloadSymbolData(false) reconfigures the loader only if the compression differs from the
     * loader's period.
     */
    private void resetBarCountAndReload(ChartSettingsItem settings)
    {
        settings.isTemporary=false;
        settings.barCount=DEFAULT_BARS;
        this.barCount=DEFAULT_BARS;
        saveSettingsCache();
        reloadSymbolData(false);
    }

    /**
     * Records the theme chosen in ChooseChartTheme under currentChartTheme; the workspace is
     * applied even if reading the theme failed. The renderer and indicators are then rebuilt and
     * each view receives the theme colours again.
     */
    private void applyChartThemeResult()
    {
        JSONObject jWorkspace=WorkspaceManager.getInstance().getWorkspace();
        try {
            ChartTheme theme= ChartTheme.getCurrentTheme();
            jWorkspace.put("currentChartTheme", theme.getThemeId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        WorkspaceManager.getInstance().applyWorkspace(jWorkspace);

        resetChartData();
        List views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView chartView=(ChartView) views.get(i1);
            applyChartStyle(chartView);
        }
        requestRefresh(FLAG_INDICATORS);
    }

    /**
     * The trade bar is shown only when the symbol's data provider has broker details and the
     * symbol's showTradeBar setting is on.
     */
    private void updateTradeBarVisibility()
    {
        SymbolDetails service=SymbolDataCache.getInstance().get(this.symbol);
        boolean result=ChartManager.getInstance().getDetails(service.getDataProvider())!=null &
                getSettings(this.symbol).showTradeBar;
        findViewById(R.id.tradeBar).setVisibility(result ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the stored crosshair flag, mirrors it on the menu toggle and every view, then saves
     * the cache.
     */
    private void toggleCrosshair(MenuItem crosshairItem)
    {
        ChartSettingsItem settings= getSettings(this.symbol);
        settings.showCrosshair =!settings.showCrosshair;
        setCrosshairToggle(crosshairItem, settings.showCrosshair);
        setCrosshairForViews(settings.showCrosshair);
        saveSettingsCache();
    }

    /**
     * accountNames stays null until onUserAccounts runs. A single account skips the selection
     * dialog. With several, the first one is preselected.
     */
    private void openOrderForSymbol()
    {
        // A null list means the account request has not answered yet and an empty one means none
        // came back; each case gets its own toast and no order screen opens.
        if (this.accountNames ==null) {
            AppHelper.showToastResource(R.string.accountsLoading, Toast.LENGTH_LONG);
            return;
        }
        if (this.accountNames.length==0) {
            AppHelper.showToastResource(R.string.noAccounts, Toast.LENGTH_LONG);
            return;
        }
        final SymbolDetails symbol= SymbolDataCache.getInstance().get(this.symbol);
        if (this.accountNames.length>1) {
            AlertDialog.Builder b=new AlertDialog.Builder(this);
            b.setTitle(R.string.selectAccount);
            b.setSingleChoiceItems(accountNames, 0, null);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is read at OK time from the dialog's list view, since no item
                    // listener was given; position 0 is preselected so some position is checked.
                    AbsListView list=((AlertDialog) dialog).getListView();
                    int selectedPos=list.getCheckedItemPosition();
                    String accountName= accountNames[selectedPos];
                    ChartCore.getSettings().startAddOrder(FinancialChart.this, symbol.getDataProvider(), accountName, FinancialChart.this.symbol, -1);
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(R.string.cancel, null);
            b.create().show();
        } else {
            ChartCore.getSettings().startAddOrder(FinancialChart.this, symbol.getDataProvider(), accountNames[0], this.symbol, -1);
        }
    }

    /**
     * The scroll bar is minimized only when FeatureGate reports isDataSync and the symbol's
     * showScrollPanel setting is off; otherwise it uses the standard mode.
     */
    private void updateScrollBarMode()
    {
        ChartScrollBar.DisplayMode mode= ChartScrollBar.DisplayMode.Standard;
        if (FeatureGate.getInstance().isDataSync() && !getSettings(this.symbol).showScrollPanel)
            mode= ChartScrollBar.DisplayMode.Minimized;
        getScrollBar().setDisplayMode(mode);
    }

    /**
     * Clears the chart settings cache
     */
    public static void resetCache()
    {
        // Clearing the flag makes the next loadCacheSymbols parse the workspace again instead of
        // returning the map's keys.
        cacheLoaded=false;
        cacheMap.clear();
    }

    /**
     * Any exception while checking counts as no file, so callers simply skip reading or deleting.
     */
    private boolean hasCachedFile(String fileName)
    {
        try {
            return getBaseContext().getFileStreamPath(fileName).exists();
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "hasSavedCachedData", e);
            return false;
        }
    }

    /**
     * Shows partialDataWarning when the loader marks its data invalid and the activity is visible;
     * refreshChart and setChartLoaded both call it, so the toast can appear after each pass.
     */
    private void checkedPendingNotice()
    {
        if (this.dataProvider.isInvalid() && isActivityVisible()) {
            AppHelper.showToastResource(R.string.partialDataWarning, Toast.LENGTH_LONG);
        }
    }

    /**
     * Clears drawings in every view and sets drawingToolsJSON to null, which removes the saved
     * drawings for all compressions, not only the current one.
     */
    private void clearAllDrawingTools()
    {
        ChartSettingsItem settings=getSettings(this.dataProvider.getService().getCode());
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView chartView=(ChartView) views.get(i1);
            try {
                chartView.setDrawingToolsData(null);
            } catch (Throwable e) {
                Log.e(this.getClass().getName(), "setDrawingToolsData", e);
            }
        }
        settings.drawingToolsJSON=null;
        saveSettingsCache();
    }

    private void refreshMenuState()
    {
        refreshMenuItems();
        updateChartTypeIcon();
    }

    /**
     * Merges `samples` consecutive bars of curve `series` into one bar: open from the first
     * non-empty bar, close from the last, low and high as extremes, volume summed. The bar's time
     * is that of the last source bar in the block, and empty source bars are skipped.
     */
    private PriceBar aggregateBars(ArrayList curves, int series, int startIndex, int samples, int startIndex2, int totalSamples)
    {
        int numTotal=((SeriesSpec)curves.get(series)).points.size();
        List dataSource = ((SeriesSpec)curves.get(series)).points;

        // Maps block start startIndex2 inside a window of totalSamples bars back into the full
        // list, shifted left by startIndex (the scroll offset). For example 200 points,
        // totalSamples 100, scroll 0 and startIndex2 10 give offset 110, so bars 110 to
        // 110+samples-1 are merged; a negative position ends the loop.
        int offset= numTotal-totalSamples-startIndex+startIndex2;
        PriceBar temp=PriceBar.emptyBar(((PriceBar) dataSource.get(Math.max(0, offset+samples-1))).time);
        for (int k = 0; k < samples; k++) {
            int srcPos=offset+k;
            if (srcPos<0)
                break;
            ((SeriesSpec)curves.get(series)).points.size();
            PriceBar candle=(PriceBar) ((SeriesSpec)curves.get(series)).points.get(srcPos);
            if (candle.empty)
                continue;
            // Fields still NaN take the first non-empty value; the result is marked non-empty only
            // when at least one source bar was non-empty, and referenceTime keeps the first such
            // bar's time.
            if (temp.referenceTime==null)
                temp.referenceTime=candle.time;
            if (Double.isNaN(temp.open))
                temp.open=candle.open;
            if (Double.isNaN(temp.low))
                temp.low=candle.low;
            else
                temp.low=Math.min(temp.low, candle.low);
            if (Double.isNaN(temp.high))
                temp.high=candle.high;
            else
                temp.high=Math.max(temp.high, candle.high);
            temp.close=candle.close;
            if (Double.isNaN(temp.volume))
                temp.volume=candle.volume;
            else
                temp.volume+=candle.volume;
            temp.empty=false;
        }

        return temp;
    }

    /**
     * Also detaches every indicator from the loader, keeping its consumers in step with
     * seriesList; rebuildIndicators calls this before adding new ones.
     */
    private void clearSeriesList()
    {
        this.seriesList.clear();
        this.dataProvider.removeAllConsumers();
    }

    /**
     * Brings the symbol's settings into a usable state before indicators are built. Temporary
     * settings are filled from the selected or default template; without one they fall back to
     * candlesticks plus a volume indicator, or no indicators when the symbol has fraction support.
     * Type, compression and period are then coerced to values the symbol supports.
     */
    private void prepareChartState()
    {
        String symbolCode=this.dataProvider.getService().getCode();
        ChartSettingsItem item= getSettings(symbolCode);

        if (item.isTemporary) {
            ChartSettingsItem template;
            try {
                template = loadTemplate(item.selectedTemplateIndex);
            } catch (Throwable e) {
                e.printStackTrace();
                template=null;
            }
            if (template!=null) {
                // The template's symbol is overwritten before copying so the entry stays tied to
                // this symbol, and isTemporary is set to true after copyFrom so the entry keeps
                // following the template.
                template.symbol=item.symbol;
                item.copyFrom(template);
                item.isTemporary=true;
            } else {
                // use default settings
                item.type= ChartType.Candlestick;
                if (!SymbolDetails.hasFractionSupport(SymbolDataCache.getInstance().get(symbolCode))) {
                    this.indicatorConfigs = new IndicatorConfig[]{createVolumeIndicator()};
                } else
                    this.indicatorConfigs = new IndicatorConfig[0];
                item.indicatorsJSON =IndicatorConfig.toObjectArray(this.indicatorConfigs).toString();

            }
        }

        // The values before coercion are kept so that coerced permanent settings can be detected
        // and saved below.
        ChartType origStyle=item.type;
        Timeframe origCompres=item.compression;
        TimeRange origPeriod=item.period;

        this.chartType = origStyle;
        this.indicatorConfigs = ChartSettingsItem.getIndicators(item.indicatorsJSON);

        this.chartType = resolveChartType(this.chartType);
        item.type= this.chartType;
        Timeframe compression=resolveCompression(this.dataProvider.getService(), item.compression);
        item.compression= compression;
        item.period=AppHelper.resolveTimeRange(symbolCode, item.period, compression);

        // showVolume acts as a one-time request: a volume indicator is appended when none is
        // present and the flag is cleared.
        if (item.showVolume && getVolumeIndicator()==null) {
            IndicatorConfig[] indicators=new IndicatorConfig[this.indicatorConfigs.length+1];
            for (int i = 0; i < this.indicatorConfigs.length; i++)
                indicators[i]=this.indicatorConfigs[i];

            indicators[indicators.length-1]=createVolumeIndicator();

            this.indicatorConfigs =indicators;
            item.showVolume=false;
        }

        // Saves only when a permanent setting had to be coerced; for example a stored compression
        // the symbol no longer offers is replaced by its first available bar size and written
        // back.
        if (!item.isTemporary && (origStyle != item.type || origCompres != item.compression || origPeriod != item.period)) {
            onChartChanged();
            saveSettingsCache();
        }

        applyOrientationLock();
        updateScrollBarMode();
    }

    /**
     * Chooses the intraday or history provider from the compression, using the loader's period
     * when no compression is set, and asks ChartManager for a provider-specific message resource.
     * When it returns -1, codes 8, 9 and 1 map to their own strings and any other code to
     * errorUnknown.
     */
    private void showErrorForCode(final int errorCode)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SymbolDetails serviceInfo=FinancialChart.this.getCurrentSymbolInfo();
                Timeframe compression=getSettings(symbol).compression;
                String chartDataProviderType=Timeframe.isIntraday(compression ==null ? dataProvider.getPeriod() : compression) ? serviceInfo.getIntradayDataProvider() : serviceInfo.getHistoryDataProvider();
                int diagnosticCode= ChartManager.getInstance().getIndexOf(chartDataProviderType, errorCode);
                if (diagnosticCode==-1)
                    switch (errorCode) {
                        case 8:
                            diagnosticCode=R.string.errorCode8;
                            break;
                        case 9:
                            diagnosticCode=R.string.errorCode9;
                            break;
                        case 1:
                            diagnosticCode=R.string.errorCode1;
                            break;
                        default:
                            diagnosticCode=R.string.errorUnknown;
                    }

                AppHelper.showMessageDialog(FinancialChart.this, diagnosticCode);
            }
        });
    }

    /**
     * Builds the full-length curves one view draws: the price bars first for the main view, then
     * each indicator curve. Background indicators are inserted at index 0 so they are drawn
     * behind, which also places them before the price curve; buildAggregatedCurves measures the
     * window from whichever curve ends up first.
     */
    private ArrayList collectCurvesForView(ChartView view)
    {
        ArrayList curves=new ArrayList();

        ArrayList series= getSeriesForView(view);

        if (isMainView(view.getTag().toString())) {
            List data=this.dataProvider.getLastN(0);
            SeriesSpec curve=new SeriesSpec(null);
            curve.points=new ArrayList(data);
            curves.add(curve);
        }

        for (int i = 0; i < series.size(); i++) {

            IndicatorBase curIndicator=(IndicatorBase) series.get(i);

            ArrayList<SeriesSpec> temp=curIndicator.getCurves();
            for (int j = 0; j < temp.size(); j++) {
                // The copy carries the curve's settings, and points is then pointed at the
                // indicator's own list, so both share one point list.
                final SeriesSpec curve=SeriesSpec.copy(temp.get(j));
                curve.points=temp.get(j).points;

                if (!curIndicator.isInBackground())
                    curves.add(curve);
                else
                    curves.add(0, curve);
            }
        }

        return curves;
    }

    /**
     * Static so other screens can build the same spinner. Drop-down entries come from the
     * compressionNames array indexed by each Timeframe's code, while the closed spinner shows
     * toString(); with setSelection, indexOf gives -1 when compression is not among the filtered
     * bars.
     */
    public static EnumAdapter createCompressionSpinner(final Spinner compressionSpinner, String symbol, Timeframe compression, boolean setSelection)
    {
        SymbolDetails info= SymbolDataCache.getInstance().get(symbol);
        Timeframe[] ranges= AppHelper.getFilteredBars(info);

        EnumAdapter spinnerAdapter=new EnumAdapter(compressionSpinner.getContext(),
                android.R.layout.simple_spinner_item, ranges, new EnumAdapter.LabelFormatter() {
            @Override
            public String getDropDownLabel(Object type) {
                return dropDownLabel((Timeframe)type);
            }

            public String itemLabel(Timeframe type) {
                return type.toString();
            }

            @Override
            public String getItemLabel(Object type) {
                return itemLabel((Timeframe) type);
            }

            public String dropDownLabel(Timeframe type) {
                return compressionSpinner.getResources().getStringArray(R.array.compressionNames)[type.getCode()];
            }
        });
        spinnerAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        compressionSpinner.setAdapter(spinnerAdapter);
        if (setSelection)
            compressionSpinner.setSelection(Arrays.asList(ranges).indexOf(compression));

        return spinnerAdapter;
    }

    /**
     * Moves bar data stored inline in the settings (cachedDataJson) out to per-symbol files for
     * offline-enabled symbols, clears the inline copy and saves once if anything moved. initCache
     * runs it only on the first cache load.
     */
    private void restoreCachedCharts()
    {
        Enumeration symbols=cacheMap.keys();
        boolean changed=false;
        while (symbols.hasMoreElements()) {
            String symbolCode=(String) symbols.nextElement();
            ChartSettingsItem settings=(ChartSettingsItem) cacheMap.get(symbolCode);
            if (settings.supportOfflineMode && settings.cachedDataJson!=null) {
                writeCachedFile(toCacheFileName(symbolCode), settings.cachedDataJson);
                settings.cachedDataJson=null;
                changed=true;
            }
        }
        if (changed)
            saveSettingsCache();
    }

    /**
     * Looks up the registered config whose instance class is VolumeIndicator and initializes it
     * before returning it.
     */
    private IndicatorConfig createVolumeIndicator()
    {
        IndicatorConfig result= IndicatorConfigRegistry.getInstance().findConfigByInstanceClass(VolumeIndicator.class);
        result.initialize();
        return result;
    }

    /**
     * Assigns the drawing tools color buttons
     */
    private void setupColorButtons()
    {
        // Each child of colorButtons is cast to ImageButton and must carry a colour string tag
        // that Color.parseColor accepts, such as "#FF0000"; a click applies that colour to the
        // drawing tools of every view.
        LinearLayout rowButtons =(LinearLayout) findViewById(R.id.colorButtons);
        for (int i = 0; i <rowButtons.getChildCount(); i++) {
            ImageButton currentBtn=(ImageButton) rowButtons.getChildAt(i);
            currentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String colorHex=v.getTag().toString();
                    int color=Color.parseColor(colorHex);
                    setDrawingToolsColorAll(color);
                }
            });
        }
        // With null the tool spinner adapter is only created and attached; nothing is selected.
        updateToolSpinner(null);
    }

    /**
     * Skipped until the options menu exists, since both title updates read optionsMenu2.
     */
    private void refreshMenuItems()
    {
        if (this.optionsMenu2 ==null)
            return;
        updatePeriodTitle();
        updateCompressionTitle();
        onChartChanged();
    }

    /**
     * Runs on the UI thread once the loader has data. It refreshes labels, warns about partial
     * data, restores scrolling and requests a full pass with FLAG_RELOAD so saved drawings are put
     * back.
     */
    private void onDataReady()
    {
        collectLabels();
        checkedPendingNotice();

        final ChartSettingsItem settings= getSettings(this.symbol);

        // Only when neither a shown nor a stored bar count exists does DEFAULT_BARS become both.
        if (barCount==0 && settings.barCount<=0) {
            this.barCount =DEFAULT_BARS;
            getSettings(this.symbol).barCount=barCount;
            saveSettingsCache();
        }
        restoreScrollPosition(false);
        requestRefresh(FLAG_INDICATORS|FLAG_SCROLL|FLAG_RELOAD);
        refreshChart();

        // An empty series the loader does not mark invalid is reported through onError with code
        // -1, which goes on to showErrorForCode.
        if (dataProvider.getCount()==0 && !dataProvider.isInvalid()) {
            onError(0, -1, null);
        }
    }

    /**
     * Does nothing when the layout has no newsPanel view. Visibility starts from the workspace's
     * newsPanelShown flag and is hidden when the flag is absent or unreadable.
     */
    private void setupNewsPanel()
    {
        newsPanelView=findViewById(R.id.newsPanel);
        if (newsPanelView!=null) {
            final ImageButton panelCloseBtn=(ImageButton) newsPanelView.findViewById(R.id.newsPanelClose);
            panelCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewsPanelShown(false);
                }
            });

            JSONObject jWorkspace=WorkspaceManager.getInstance().getWorkspace();
            boolean val;
            try {
                val = jWorkspace.has("newsPanelShown") && jWorkspace.getBoolean("newsPanelShown");
            } catch (Throwable e) {
                e.printStackTrace();
                val=false;
            }
            newsPanelView.setVisibility(val ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Handles one changed bar from a loader. With refresh false each view gets one-point curves
     * for the main price and for indicators fed by the same source, and updateLastBar merges them
     * in place. With refresh true FLAG_DATA is requested and the whole chart is redrawn.
     */
    private void onDataUpdated(DataSeries source, PriceBar candle, boolean refresh)
    {
        ChartSettingsItem settings=getSettings(this.symbol);
        if (!ChartUtils.isActivityAlive(this))
            return;

        // Updates are dropped while the loader's data is invalid and alignDataToSmallestCurve is
        // on, and after the loader is gone.
        if (this.dataProvider==null || (this.dataProvider.isInvalid() && settings.alignDataToSmallestCurve))
            return;

        collectLabels();

        // A full refresh while scrolled away from the end reapplies restoreScrollPosition(true).
        if (getScrollBar().getScrollPos()!=0 && refresh)
            restoreScrollPosition(true);

        if (!refresh) {
            ArrayList<View> views= getChartLayout().getViews();
            for (int i1 = 0; i1 < views.size(); i1++) {
                ChartView view=(ChartView) views.get(i1);

                ArrayList curves=new ArrayList();

                ArrayList series= getSeriesForView(view);

                if (this.dataProvider==source && isMainView(view.getTag().toString())) {
                    SeriesSpec curve=new SeriesSpec(null);
                    List datapoints= Arrays.asList(new PriceBar[]{candle});
                    curve.points=new ArrayList(datapoints);
                    curves.add(curve);
                }

                int maxInvalidations=0;

                for (int i = 0; i < series.size(); i++) {
                    if (((IndicatorBase) series.get(i)).getDataProvider()!=source)
                        continue;

                    ArrayList temp=((IndicatorBase) series.get(i)).getCurves();
                    for (int j = 0; j < temp.size(); j++) {

                        SeriesSpec curve=SeriesSpec.copy((SeriesSpec) temp.get(j));

                        // Each indicator curve contributes its point at the candle's time, or an
                        // empty bar stamped with that time when it has none, so every curve sent
                        // to the view has exactly one point.
                        int index= DataSeries.indexOfTime(((SeriesSpec)temp.get(j)).points, candle.time);

                        List datapoints= Arrays.asList(new PriceBar[]{index>=0 ? (PriceBar) ((SeriesSpec)temp.get(j)).points.get(index) : PriceBar.emptyBar(candle.time)});
                        curve.points=new ArrayList(datapoints);

                        if (!((IndicatorBase) series.get(i)).isInBackground())
                            curves.add(curve);
                        else
                            curves.add(0, curve);
                    }
                    int invalidations=((IndicatorBase) series.get(i)).getMinBarsToInvalidateForUpdate()-1;
                    maxInvalidations=Math.max(maxInvalidations, invalidations);
                }
                if (!(curves.size()>0))
                    continue;

                // A non-negative position highlights back over the largest span any indicator
                // needs minus one, at least one bar for intraday data. For example an indicator
                // needing 3 bars and updatePos 40 highlights from 38; a negative result redraws
                // the whole view instead.
                int updatePos=view.updateLastBar(curves);
                if (updatePos>=0) {
                    if (Timeframe.isIntraday(this.dataProvider.getPeriod())) {
                        maxInvalidations=Math.max(1, maxInvalidations);
                    }
                    view.highlightBar(Math.max(0, updatePos-maxInvalidations));
                } else {
                    // Try full refresh
                    refreshView(view, FLAG_DATA);
                }
            }
        } else {
            requestRefresh(FLAG_DATA);
            updateScrollBar(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChart();
                }
            });
        }
    }

    /**
     * Creates the panel lookup if needed and binds a news list for the current symbol only when
     * the layout has a news panel.
     */
    private void setupNewsFeed()
    {
        if (this.newsPanelView==null)
            setupNewsPanel();
        if (this.newsPanelView!=null) {
            final ListView list=(ListView) this.newsPanelView.findViewById(R.id.newsList);
            SymbolDetails symbolInfo=getCurrentSymbolInfo();
            newsFeed =new NewsListController(this, list, symbolInfo);
            newsFeed.setListener(this);
        }
    }

    /**
     * Checks for the file first, so a missing file is skipped silently; a deletion error is only
     * logged.
     */
    private void deleteCachedFile(String fileName)
    {
        if (!hasCachedFile(fileName))
            return;
        try {
            deleteFile(fileName);
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "deleteDataFromInternalStorage", e);
        }
    }

    /**
     * Drop-down labels index periodNames by the range's position in TimeRange.values(), found by a
     * linear scan, so that array follows enum order. When period is not among the filtered ranges,
     * no selection is set.
     */
    public static EnumAdapter createPeriodSpinner(String symbol, final Spinner periodSpinner, TimeRange period, Timeframe compression)
    {
        SymbolDetails info= SymbolDataCache.getInstance().get(symbol);
        TimeRange[] allRanges= ChartManager.getInstance().getAvailableCharts(info, compression);
        TimeRange[] ranges= !Timeframe.isIntraday(compression) ?
                TimeRange.filterChartRanges(allRanges) :
                TimeRange.filterIntraday(allRanges);

        EnumAdapter spinnerAdapter=new EnumAdapter(periodSpinner.getContext(),
                android.R.layout.simple_spinner_item, ranges, new EnumAdapter.LabelFormatter() {
            @Override
            public String getDropDownLabel(Object type) {
                return dropDownLabel((TimeRange) type);
            }

            @Override
            public String getItemLabel(Object type) {
                return itemLabel((TimeRange) type);
            }

            public String dropDownLabel(TimeRange type) {
                TimeRange[] values=TimeRange.values();
                int index;
                for (index = 0; index < values.length && values[index]!=type; index++) {}
                return periodSpinner.getResources().getStringArray(R.array.periodNames)[index];
            }

            public String itemLabel(TimeRange type) {
                return type.toString();
            }
        });
        spinnerAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(spinnerAdapter);
        for (int i1 = 0; i1 < ranges.length; i1++) {
            if (ranges[i1]==period) {
                periodSpinner.setSelection(i1);
                break;
            }
        }

        return spinnerAdapter;
    }

    /**
     * Spinner position is size minus one, matching the +1 the spinner's listener in onCreate adds.
     */
    private void updateToolSpinner(ChartDrawing tool)
    {
        ToolSpinnerAdapter adapter=getToolSpinnerAdapter();
        if (tool!=null) {
            adapter.showToolsFor(tool);
            ((Spinner) findViewById(R.id.drawingToolSpinner)).setSelection(tool.getSize()-1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks each view whether a drawing tool is active and returns true in every case, so the
     * Select menu item always switches mode.
     */
    private boolean clearViewHighlights()
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView view=(ChartView) views.get(i1);
            view.isDrawingToolActive();
        }

        return true;
    }

    /**
     * Previous and next buttons finish the screen with a SymbolAction result. The tip's visibility
     * is read, and its dismissal committed, under AppHelper.prefsLock in the ChartProSettings
     * preferences.
     */
    private void setupButtons()
    {
        ImageButton prevBtn=(ImageButton) findViewById(R.id.prevSymbolButton);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAction(SymbolAction.PrevSymbol);
            }
        });
        ImageButton nextBtn=(ImageButton) findViewById(R.id.nextSymbolButton);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAction(SymbolAction.NextSymbol);
            }
        });

        final View tipPanel=findViewById(R.id.leftRightTip);
        boolean tipVisible;
        synchronized (AppHelper.prefsLock) {
            SharedPreferences prefs= ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
            tipVisible=prefs.getBoolean(LEFT_RIGHT_TIP_KEY, true);
        }
        tipPanel.setVisibility(tipVisible ? View.VISIBLE : View.GONE);
        Button okBtn=(Button) tipPanel.findViewById(R.id.tipOkButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (AppHelper.prefsLock) {
                    SharedPreferences prefs=ChartApplication.getAppContext().getSharedPreferences("ChartProSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean(LEFT_RIGHT_TIP_KEY, false);
                    editor.commit();
                    tipPanel.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateDrawingToolList(DrawingType mode)
    {
        ToolSpinnerAdapter adapter=getToolSpinnerAdapter();
        adapter.setToolIcons(mode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Parses drawingToolsJSON, a JSON object whose keys are Timeframe codes as strings and whose
     * values are per-view drawing arrays as strings, into a Timeframe-keyed map. Null or empty
     * input gives an empty map, and a parse error keeps the entries read so far.
     */
    private HashMap deserializeDrawingTools(String data)
    {
        HashMap map=new HashMap();
        if (data!=null && data.length()!=0) {
            try {
                JSONObject src;
                src = new JSONObject(data);
                Iterator iterator = src.keys();
                while(iterator.hasNext()){
                    String key = iterator.next().toString();
                    Timeframe range=Timeframe.fromCode(Integer.parseInt(key));
                    map.put(range, src.getString(key));
                }
            } catch (Throwable e) {
                Log.e(this.getClass().getName(), "deserializeDrawingToolsData", e);
            }


        }
        return map;
    }

    private void setupTradeControls()
    {
        updateTradeBarVisibility();

        // Closing the trade bar is stored in the symbol's settings, so it stays hidden on later
        // visits until the setting is turned on again.
        final View tradePanel=findViewById(R.id.tradeBarClose);
        tradePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ChartSettingsItem settings= getSettings(symbol);
                settings.showTradeBar=false;
                saveSettingsCache();
                updateTradeBarVisibility();
            }
        });
        View buyBtn=findViewById(R.id.tradeButton);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrderForSymbol();
            }
        });
        // Quotes and accounts are requested only when the provider has broker details. The
        // accounts arrive in onUserAccounts.
        final SymbolDetails info=SymbolDataCache.getInstance().get(this.symbol);
        if (ChartManager.getInstance().getDetails(info.getDataProvider())!=null) {
            this.quoteSubscription =new SubscriptionHub(ServiceRequestQueue.getInstance());
            this.quoteSubscription.subscribeQuotes(new SymbolDetails[]{info});
            this.quoteSubscription.setQuoteListener(this);
            ServiceRequestQueue.getInstance().userAccounts(info.getDataProvider(), this);
        }
    }

    /**
     * Mirrors a scale gesture on the other views by moving their crosshairs with the same value;
     * scaleEnded passes -1.
     */
    private void scaleOtherViews(float scale, ChartView sender)
    {
        ArrayList views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            if (views.get(i1)!=sender)
                ((ChartView) views.get(i1)).moveCrosshair(scale);
        }
    }

    /**
     * With chart shift on and onlyChartShift false the position is left as it is.
     */
    private void restoreScrollPosition(boolean onlyChartShift)
    {
        ChartSettingsItem settings= getSettings(this.symbol);

        if (!settings.chartShift) {
            // Set scroll to the beginning of the real data (not just placeholders)
            int pos= computeScrollOffset();
            getScrollBar().setScrollPos(pos);
        } else {
            if (onlyChartShift)
                getScrollBar().setScrollPos(0);
        }
    }

    /**
     * Called from the toolbar panel's callback with true when its scroll starts and false when it
     * ends; the layout is switched along with its views.
     */
    private void setViewsEnabled(boolean value)
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            views.get(i1).setEnabled(value);
        }
        getChartLayout().setEnabled(value);
    }

    /**
     * Computes the date window for settings.period, ending one day after now, and asks the series
     * whether it already holds it. Named ranges step back from today, Max starts at the epoch, and
     * any other range steps back range.getValue() compression units from the end date through
     * TimeframeUtil.addPeriods.
     */
    public static boolean isPeriodCovered(DataSeries data, ChartSettingsItem settings)
    {
        final Calendar calendar=Calendar.getInstance();

        Date maxDate=new Date(), minDate = null;
        calendar.setTime(maxDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        maxDate = calendar.getTime();
        // Stepping back one day returns the calendar to now, so named ranges count from today
        // while maxDate stays one day ahead.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        TimeRange range= settings.period;
        switch (range) {
            case Week:
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                minDate = calendar.getTime();
                break;
            case Month:
                calendar.add(Calendar.MONTH, -1);
                minDate = calendar.getTime();
                break;
            case SixMonths:
                calendar.add(Calendar.MONTH, -6);
                minDate = calendar.getTime();
                break;
            case Year:
                calendar.add(Calendar.YEAR, -1);
                minDate = calendar.getTime();
                break;
            case TwoYears:
                calendar.add(Calendar.YEAR, -2);
                minDate = calendar.getTime();
                break;
            case FiveYears:
                calendar.add(Calendar.YEAR, -5);
                minDate = calendar.getTime();
                break;
            case OneDay:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                minDate = calendar.getTime();
                break;
            case FiveDays:
                calendar.add(Calendar.DAY_OF_MONTH, -5);
                minDate = calendar.getTime();
                break;
            case TenDays:
                calendar.add(Calendar.DAY_OF_MONTH, -10);
                minDate = calendar.getTime();
                break;
            case Max:
                minDate = new Date(0);
                break;
            default:
                minDate = TimeframeUtil.addPeriods(maxDate, settings.compression, -range.getValue());
        }
        return data.containsRange(minDate, maxDate);
    }

    /**
     * On the first call parses the workspace's cache array into cacheMap and returns the symbols
     * in array order; later calls ignore jWorkspace and return the map's keys. A parse error stops
     * reading but still marks the cache loaded, keeping the entries read so far.
     */
    public static List loadCacheSymbols(JSONObject jWorkspace)
    {
        List result=new ArrayList();

        if (!cacheLoaded) {
            try {
                if (jWorkspace.has("cache")) {
                    JSONArray jCache=jWorkspace.getJSONArray("cache");
                    for (int i1 = 0; i1 < jCache.length(); i1++) {
                        ChartSettingsItem item=ChartSettingsItem.fromJSON((JSONObject) jCache.get(i1));
                        cacheMap.put(item.symbol, item);
                        result.add(item.symbol);
                    }
                }
            } catch (Throwable e) {
                Log.e(FinancialChart.class.getName(), "LoadCache error", e);
            }
            cacheLoaded=true;
        } else {
            result = new ArrayList(cacheMap.keySet());
        }

        return result;
    }

    /**
     * Converts cached symbols that are not in key format
     */
    public static void migrateCacheSymbols()
    {
        // Rewrites the workspace cache array, not cacheMap, replacing each symbol not in key
        // format with what provider.getSetting returns for that symbol and its exchange. Nothing
        // happens without a cache array or a provider, and the new array is applied only after
        // every entry succeeded.
        JSONObject jWorkspace=WorkspaceManager.getInstance().getWorkspace();
        ProviderHolder.MiscProvider provider=ProviderHolder.getProvider();

        try {
            if (!jWorkspace.has("cache") || provider==null)
                return;
            JSONArray jCache = jWorkspace.getJSONArray("cache");
            JSONArray jNewArray=new JSONArray();
            for (int i1 = 0; i1 < jCache.length(); i1++) {
                ChartSettingsItem item=ChartSettingsItem.fromJSON((JSONObject) jCache.get(i1));
                SymbolDetails symbolInfo= SymbolDataCache.getInstance().get(item.symbol);

                if (!SymbolDetails.isKeyFormat(item.symbol))
                    item.symbol=provider.getSetting(item.symbol, symbolInfo.getExchange());
                jNewArray.put(item.toJSON());
            }
            jWorkspace.put("cache", jNewArray);
            WorkspaceManager.getInstance().applyWorkspace(jWorkspace);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * A missing or unreadable currentChartTheme passes -1 to ChartTheme.setTheme.
     */
    private void loadChartTheme()
    {
        int themeId;

        JSONObject jWorkspace=WorkspaceManager.getInstance().getWorkspace();
        try {
            themeId=jWorkspace.getInt("currentChartTheme");

        } catch (Throwable e) {
            e.printStackTrace();
            themeId=-1;
        }

        ChartTheme.setTheme(themeId);
    }

    /**
     * Reads the file with a single read into a buffer sized by available() and decodes it with the
     * platform default charset. Any error logs, shows loadCacheError and returns null.
     */
    private String loadCachedFile(String fileName)
    {
        String result;
        try {
            FileInputStream stream=openFileInput(fileName);
            byte[] buffer=new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            result=new String(buffer);
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "loadDataFromInternalStorage", e);
            AppHelper.showToastResource(R.string.loadCacheError, Toast.LENGTH_LONG);
            result=null;
        }
        return result;
    }

    /**
     * Saved panel heights are applied only when their count equals the current number of views, so
     * a layout saved with a different indicator setup is ignored; after a parse error the partial
     * list is applied only if its length still matches.
     */
    private void restoreDividerPositions()
    {
        final ChartSettingsItem settings= getSettings(this.dataProvider.getService().getCode());
        if (settings.dividerPositionsJSON!=null) {
            ArrayList<Float> panelPositions=new ArrayList<Float>();
            try {
                JSONArray jPositions=new JSONArray(settings.dividerPositionsJSON);
                for (int i1 = 0; i1 < jPositions.length(); i1++) {
                    panelPositions.add((float) jPositions.getDouble(i1));
                }
            } catch (Throwable e) {
                Log.e(this.getClass().getName(), "loadDividerPositions", e);
            }
            DividedLayout layout= getChartLayout();
            if (panelPositions.size()==layout.getViewCount())
                layout.setChildPercentageHeights(panelPositions);
        }
    }

    /**
     * Cuts the full curves down to the visible window, which ends barOffs bars before the end.
     * When the window fits within the bar count the views can show (pendingBarCount), points are
     * copied one to one; otherwise the window is squeezed into pendingBarCount slots, each merging
     * a run of source bars.
     */
    private ArrayList buildAggregatedCurves(ArrayList curves, int barCount, int pendingBarCount, int barOffs)
    {
        int count=countCurveBars(curves, barCount, pendingBarCount);
        ArrayList result=new ArrayList();

        int totalLength;
        if (curves.size()>0)
            totalLength=((SeriesSpec) curves.get(0)).points.size();
        else
            totalLength=0;

        if (barCount<=pendingBarCount || count<=pendingBarCount) {
            for (int i = 0; i < curves.size(); i++) {
                SeriesSpec curve=SeriesSpec.copy((SeriesSpec) curves.get(i));
                curve.points=new ArrayList();
                for (int j = 0; j < count; j++) {
                    // Index counted from the window start: 200 points, count 50 and barOffs 10
                    // cover indices 140 to 189. Where a curve is shorter than the first one, an
                    // empty bar stamped with the first curve's time fills the gap, and negative
                    // indices are skipped.
                    int srcIndex=totalLength-count-barOffs+j;
                    if (srcIndex>=0 && srcIndex<((SeriesSpec) curves.get(i)).points.size()) {
                        curve.points.add(((SeriesSpec) curves.get(i)).points.get(srcIndex));
                    } else if (srcIndex>=0 && srcIndex<((SeriesSpec) curves.get(0)).points.size())
                        curve.points.add(PriceBar.emptyBar(((PriceBar) ((SeriesSpec) curves.get(0)).points.get(srcIndex)).time));
                }
                result.add(curve);
            }
        } else
        {
            // scaleFactor is source bars per slot; slot n ends at floor(n*scaleFactor) and the
            // last slot takes whatever remains so all count bars are used. For example count 100
            // into 40 slots gives 2.5 and run lengths 2, 3, 2, 3 and so on.
            double scaleFactor=count/(double)pendingBarCount;

            int srcIndex=0;
            int srcStart=0;
            boolean doScaling=true;

            while (doScaling) {
                srcIndex++;

                int currentLength=(int) ((srcIndex*scaleFactor)-srcStart);
                int lastScaleIndex=pendingBarCount;
                if (srcIndex==lastScaleIndex) {
                    currentLength+=(count-srcStart-currentLength);
                }

                for (int i = 0; i < curves.size(); i++) {

                    if (result.size()==i) {
                        SeriesSpec newCurve=SeriesSpec.copy((SeriesSpec) curves.get(i));
                        newCurve.points=new ArrayList();
                        result.add(newCurve);
                    }

                    // Runs of more than one bar go through aggregateBars; a run of one copies the
                    // bar at srcStart when that index exists in the curve.
                    if (currentLength>1) {
                        ((SeriesSpec) result.get(i)).points.add(aggregateBars(curves, i, barOffs, currentLength, srcStart, count));
                    } else {
                        int pos=totalLength-count-barOffs+srcStart;
                        if (pos>=0 && pos<((SeriesSpec) curves.get(i)).points.size()) {
                            ((SeriesSpec) result.get(i)).points.add(((SeriesSpec) curves.get(i)).points.get(pos));
                        }
                    }

                }

                srcStart+=currentLength;

                if (srcIndex==lastScaleIndex)
                    doScaling=false;
            }

        }

        return result;
    }

    /**
     * A negative index picks the store's default template, and an index outside the list gives
     * null, which prepareChartState answers with built-in defaults. The returned template records
     * the requested index, so it keeps -1 when the default was used.
     */
    private ChartSettingsItem loadTemplate(int selectedTemplateIndex) throws JSONException
    {
        List templates=ChartTemplateStore.getTemplates();
        int index;
        if (selectedTemplateIndex<0)
            index=ChartTemplateStore.getDefaultTemplateIndex();
        else
            index=selectedTemplateIndex;

        ChartSettingsItem result;
        if (index>=0 && index<templates.size()) {
            result=(ChartSettingsItem) templates.get(index);
            result.selectedTemplateIndex=selectedTemplateIndex;
        } else
            result=null;
        return result;
    }

    private void onChartChanged()
    {
    }

    /**
     * With zoom to fit and data present, returns all bars minus trailing empty ones when chart
     * shift is off; for example 120 bars ending in 5 empty ones give 115, or 120 with chart shift
     * on. Otherwise the stored bar count.
     */
    private int computeBarCount(ChartSettingsItem settings)
    {
        int count=this.dataProvider.getCount();
        int offset=!settings.chartShift ? computeScrollOffset() : 0;
        return settings.zoomToFit && count>0 ? count-offset : settings.barCount;
    }

    private void onMenuAction(int panelId, int itemId)
    {
        if (panelId==R.id.anchorToggle)
            onToolbarAction(itemId);
        if (panelId==R.id.drawingToolsPanel)
            onDrawingToolSelected(itemId);
    }

    /**
     * Replaces slashes and dots with underscores and lower-cases with Locale.US, giving a single
     * file name in private storage that does not depend on the device locale; for example "ab/c.d"
     * becomes "ab_c_d".
     */
    private static String toCacheFileName(String symbolCode)
    {
        return symbolCode.replace("/", "_").replace(".", "_").toLowerCase(Locale.US);
    }

    /**
     * Returns null when offline mode is off, there is no file, or it cannot be read; a JSON error
     * part way returns the bars parsed up to that point.
     */
    private List loadCachedChartData(ChartSettingsItem settings)
    {
        String fileName=toCacheFileName(settings.symbol);
        if (settings.supportOfflineMode && hasCachedFile(fileName)) {
            String data=loadCachedFile(fileName);
            if (data!=null) {
                ArrayList result=new ArrayList();
                try {
                    JSONArray jBars=new JSONArray(data);
                    for (int i1 = 0; i1 < jBars.length(); i1++) {
                        result.add(PriceBar.fromObject(jBars.getJSONObject(i1)));
                    }
                    return result;
                } catch (Throwable e) {
                    Log.e(this.getClass().getName(), "getCachedChartData", e);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Loads the cache first so the map is complete before removing; the workspace is written only
     * if the symbol had an entry.
     */
    public static void removeCachedSymbol(Context context, JSONObject jWorkspace, String symbolCode)
    {
        loadCacheSymbols(jWorkspace);
        if (cacheMap.containsKey(symbolCode)) {
            cacheMap.remove(symbolCode);
            writeSettingsCache(jWorkspace);
        }
    }

    /**
     * Symbol display name followed by the loader's compression, used for the main view heading and
     * the toolbar title.
     */
    private String buildHeadingText()
    {
        return SymbolDataCache.getInstance().get(this.symbol).getDisplayName()+", "+this.dataProvider.getPeriod().toString();
    }

    /**
     * Removes every panel except the main one, which also unregisters this activity from each
     * removed view.
     */
    private void removeTagViews()
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            String tag=views.get(i1).getTag().toString();
            if (tag.compareTo(mainTag())!=0)
                removeChartView(tag);
        }
    }

    /**
     * Drops the loader's current symbol, if listed, so a reload does not leave an older request
     * counted.
     */
    private void removeFromPending()
    {
        if (pendingSymbols.contains(this.dataProvider.getService()))
            pendingSymbols.remove(this.dataProvider.getService());
    }

    /**
     * Creates and attaches a ToolSpinnerAdapter the first time; later calls return the adapter
     * already on the spinner.
     */
    private ToolSpinnerAdapter getToolSpinnerAdapter()
    {
        Spinner spinner=(Spinner) findViewById(R.id.drawingToolSpinner);
        SpinnerAdapter adapter=spinner.getAdapter();
        ToolSpinnerAdapter result;
        if (!(adapter instanceof ToolSpinnerAdapter)) {
            result=new ToolSpinnerAdapter(this);
            spinner.setAdapter(result);
        } else
            result=(ToolSpinnerAdapter) adapter;
        return result;
    }

    /**
     * Returns one JSONArray per view for the current compression, in panel order; refreshChart
     * gives entry i to view i. Missing or unparseable data gives an empty or shorter list.
     */
    private ArrayList loadDrawingToolsData(ChartSettingsItem settings)
    {
        HashMap map=deserializeDrawingTools(settings.drawingToolsJSON);
        ArrayList result=new ArrayList();
        if (map!=null && map.containsKey(settings.compression)) {
            try {
                JSONArray jTools=new JSONArray((String) map.get(settings.compression));
                for (int i1 = 0; i1 < jTools.length(); i1++) {
                    result.add(new JSONArray(jTools.getString(i1)));
                }
            } catch (Throwable e) {
                Log.e(this.getClass().getName(), "getDrawingToolsData", e);
            }
        }
        return result;
    }

    /**
     * Writes the whole cacheMap into the current workspace.
     */
    public static void saveSettingsCache()
    {
        writeSettingsCache(WorkspaceManager.getInstance().getWorkspace());
    }

    /**
     * Returns the first SeriesState attached to the view, with later ones for the same view merged
     * into it, or null when the view has none.
     */
    private SeriesState findSeriesFor(ChartView view)
    {
        SeriesState result=null;
        for (int i = 0; i < seriesList.size(); i++) {
            if (((SeriesState) seriesList.get(i)).getAdapter()==view) {
                if (result==null)
                    result=(SeriesState) seriesList.get(i);
                else
                    result.merge((SeriesState) seriesList.get(i));
            }
        }
        return result;
    }

    /**
     * Serializes every cacheMap entry into the workspace's cache array and applies the workspace.
     * An OutOfMemoryError shows its own message; other failures show saveCacheError.
     */
    private static void writeSettingsCache(JSONObject jWorkspace)
    {
        try {
            JSONArray jCache=new JSONArray();
            for (ChartSettingsItem item : (Collection<ChartSettingsItem>) cacheMap.values()) {
                jCache.put(item.toJSON());
            }
            jWorkspace.put("cache", jCache);
            WorkspaceManager.getInstance().applyWorkspace(jWorkspace);
        } catch (Throwable e) {
            Log.e(FinancialChart.class.getName(), "SaveCache error", e);
            if (e.getClass()==OutOfMemoryError.class)
                AppHelper.showToastResource(R.string.outOfMemoryError, Toast.LENGTH_LONG);
            else
                AppHelper.showToastResource(R.string.saveCacheError, Toast.LENGTH_LONG);
        }
    }

    /**
     * Comma-separated config names of the view's indicators, used as the heading of indicator
     * panels; null when none has a config.
     */
    private String buildIndicatorNames(ChartView view)
    {
        StringBuilder builder=new StringBuilder();
        for (int i = 0; i < seriesList.size(); i++) {
            SeriesState state=(SeriesState) seriesList.get(i);
            if (state.getAdapter()==view) {
                Object config=null;
                if (state.getIndicator()!=null)
                    config=state.getIndicator().getConfig();
                if (config!=null) {
                    if (builder.length()>0)
                        builder.append(", ");
                    builder.append(state.getIndicator().getConfig().getName());
                }
            }
        }
        return builder.length()>0 ? builder.toString() : null;
    }

    /**
     * Called from onPause. Writes all non-empty bars to the symbol's offline file when offline
     * mode is on and data exists, otherwise deletes the file. Settings are saved, with current
     * divider positions, when settingsChanged is set or the settings JSON differs from the
     * snapshot taken at the start.
     */
    private void persistChartState()
    {
        SymbolDetails info=this.dataProvider.getService();
        if (info==null)
            return;
        ChartSettingsItem settings=getSettings(info.getCode());
        String origJSON=settings.toJSON().toString();
        List bars=this.dataProvider.getAll();
        String fileName=toCacheFileName(info.getCode());
        if (bars.size()>0 && settings.supportOfflineMode) {
            try {
                JSONArray jBars=new JSONArray();
                for (int i1 = 0; i1 < bars.size(); i1++) {
                    PriceBar bar=(PriceBar) bars.get(i1);
                    if (!bar.empty)
                        jBars.put(bar.toObject());
                }
                writeCachedFile(fileName, jBars.toString());
            } catch (Throwable e) {
                Log.e(this.getClass().getName(), "saveCachedChartData", e);
            }
        } else
            deleteCachedFile(fileName);

        if (settingsChanged || origJSON.compareTo(settings.toJSON().toString())!=0) {
            saveDividerPositions(settings);
            saveSettingsCache();
        }
    }

    /**
     * Overwrites the file in private storage using the platform default encoding; the stream is
     * closed even if writing throws, and any failure shows saveDataError.
     */
    private void writeCachedFile(String fileName, String data)
    {
        try {
            FileOutputStream stream=openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                stream.write(data.getBytes());
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "saveDataToInternalStorage", e);
            AppHelper.showToastResource(R.string.saveDataError, Toast.LENGTH_LONG);
        }
    }

    /**
     * Stores each panel's height fraction as a JSON array, the format restoreDividerPositions
     * reads back.
     */
    private void saveDividerPositions(ChartSettingsItem settings)
    {
        ArrayList<Float> heights=getChartLayout().getChildPercentageHeights();
        try {
            JSONArray jPositions=new JSONArray();
            for (int i1 = 0; i1 < heights.size(); i1++) {
                jPositions.put(heights.get(i1));
            }
            settings.dividerPositionsJSON=jPositions.toString();
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "saveDividerPositions", e);
        }
    }

    /**
     * Counts empty placeholder bars at the end of the series, capped by getMaxScrollOffset; with
     * no data it returns the cap. For example 8 trailing empty bars with a cap of 20 give 8.
     */
    private int computeScrollOffset()
    {
        int result=getMaxScrollOffset();
        if (this.dataProvider!=null && this.dataProvider.getCount()>0) {
            List bars=this.dataProvider.getAll();
            int emptyCount=0;
            for (int i1 = bars.size()-1; i1>=0 && ((PriceBar) bars.get(i1)).empty; i1--)
                emptyCount++;
            result=Math.min(emptyCount, result);
        }
        return result;
    }

    /**
     * Refuses to add when 50 or more templates exist and puts 50 into the tooManyTemplates
     * message; a storage failure shows saveTemplateError.
     */
    private void saveAsTemplate(ChartSettingsItem item)
    {
        try {
            if (ChartTemplateStore.getTemplates().size()>=50) {
                AppHelper.showToastMessage(getString(R.string.tooManyTemplates).replace("#number#", Integer.toString(50)),
                        Toast.LENGTH_LONG, Gravity.BOTTOM);
                return;
            }
            ChartTemplateStore.addTemplate(item, -1);
        } catch (Throwable e) {
            e.printStackTrace();
            AppHelper.showToastResource(R.string.saveTemplateError, Toast.LENGTH_LONG);
        }
    }

    /**
     * For example maxBarCount 27 gives 20, while the initial value 3 gives 3.
     */
    private int getMaxScrollOffset()
    {
        return Math.min(maxBarCount, MAX_SCROLL_OFFSET);
    }

    /**
     * Inverse of deserializeDrawingTools: Timeframe keys become their codes as strings. On failure
     * it returns null, and assigning that to drawingToolsJSON leaves no saved drawings.
     */
    private String serializeDrawingTools(HashMap map)
    {
        String result;
        try {
            JSONObject jData=new JSONObject();
            for (Timeframe range : (Set<Timeframe>) map.keySet()) {
                jData.put(Integer.toString(range.getCode()), map.get(range));
            }
            result=jData.toString();
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "serializeDrawingToolsData", e);
            result=null;
        }
        return result;
    }

    private void setDrawingMenuItemsVisible(boolean value)
    {
        if (this.optionsMenu2 !=null) {
            if (this.optionsMenu2.findItem(R.id.menuPeriod)!=null)
                this.optionsMenu2.findItem(R.id.menuPeriod).setVisible(value);
            if (this.optionsMenu2.findItem(R.id.menuCompression)!=null)
                this.optionsMenu2.findItem(R.id.menuCompression).setVisible(value);
        }
    }

    /**
     * Returns the cached entry or creates one on first access, so it never returns null and adds
     * an entry as a side effect. A new entry is temporary, takes the first chart range for its
     * default compression, and copies the overlay toolbar position from one existing entry so that
     * choice carries across symbols.
     */
    public static ChartSettingsItem getSettings(String symbol)
    {
        ChartSettingsItem result;

        if (cacheMap.containsKey(symbol)) {
            result=(ChartSettingsItem) cacheMap.get(symbol);
        } else {

            result = new ChartSettingsItem();
            result.symbol=symbol;
            result.isTemporary=true;
            SymbolDetails info= SymbolDataCache.getInstance().get(symbol);
            result.period=TimeRange.filterChartRanges(ChartManager.getInstance().getAvailableCharts(info, result.compression))[0];

            if (!cacheMap.values().isEmpty()) {
                result.overlayToolbarPosition=((ChartSettingsItem) cacheMap.values().iterator().next()).overlayToolbarPosition;
            }

            cacheMap.put(symbol, result);
        }
        return result;
    }

    private void setCrosshairForViews(boolean value)
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView view=(ChartView) views.get(i1);
            view.setCrosshairEnabled(value);
        }
    }

    /**
     * In onCreateOptionsMenu this runs before the listener is attached; from toggleCrosshair the
     * button already shows the new state, so CompoundButton does not call the listener again.
     */
    private void setCrosshairToggle(MenuItem crosshairItem, boolean value)
    {
        View actionView=crosshairItem.getActionView();
        ToggleButton toggleButton=(ToggleButton) actionView.findViewById(R.id.crosshairToggle);
        toggleButton.setChecked(value);
    }

    private void setDrawingToolbarVisible(boolean value)
    {
        findViewById(R.id.drawingToolbar).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private SymbolDetails getCurrentSymbolInfo()
    {
        return SymbolDataCache.getInstance().get(this.symbol);
    }

    private void setDrawingToolsColorAll(int color)
    {
        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView chartView=(ChartView) views.get(i1);
            chartView.setDrawingToolsColor(color);
        }
    }

    /**
     * Does nothing when the mode is unchanged. Applies the mode to every view; switching to None
     * also gathers each view's drawings in panel order. Toolbars and menu items then switch
     * between the drawing and normal layouts, which needs optionsMenu2 to be set.
     */
    private void setDrawingMode(DrawingType mode, HashMap data)
    {
        if (this.drawingMode==mode)
            return;

        JSONArray jToolsData=new JSONArray();
        ChartSettingsItem settings=getSettings(this.dataProvider.getService().getCode());

        ArrayList<View> views= getChartLayout().getViews();
        for (int i1 = 0; i1 < views.size(); i1++) {
            ChartView chartView=(ChartView) views.get(i1);
            chartView.setDrawingToolMode(mode, data);
            if (DrawingType.None==mode) {
                try {
                    jToolsData.put(chartView.getDrawingToolsData().toString());
                } catch (Throwable e) {
                    Log.e(this.getClass().getName(), "setDrawingToolsMode", e);
                }
            }
        }

        // Save when the drawing mode is turned off
        if (DrawingType.None==mode) {
            // Drawings for other compressions are kept; only the entry for the current compression
            // is replaced, and the settings become permanent.
            HashMap mappedData=deserializeDrawingTools(settings.drawingToolsJSON);
            mappedData.put(settings.compression, jToolsData.toString());
            settings.drawingToolsJSON=serializeDrawingTools(mappedData);
            settings.isTemporary=false;
            FinancialChart.saveSettingsCache();
        }

        setDrawingToolbarVisible(mode!=DrawingType.None);
        boolean menuMode=mode==DrawingType.None;
        optionsMenu2.findItem(R.id.menuCrosshair).setVisible(menuMode);
        optionsMenu2.findItem(R.id.menuRefresh).setVisible(menuMode);
        optionsMenu2.findItem(R.id.menuChartType).setVisible(menuMode);
        setDrawingButtonsVisible(!menuMode);
        setDrawingMenuItemsVisible(menuMode);
        updateOverlayToolbar(menuMode);
        updateDrawingToolList(mode);
        this.drawingMode=mode;
    }

    @Override
    public void rangeChanged(RangeEvent event) {
        updateToolSpinner(event.getRange());
    }

    /**
     * Returns null once the layout holds as many views as ChartCore.getIndicators().getSize();
     * rebuildIndicators then skips indicators meant for a new panel. A new view gets its tag,
     * theme colours and this activity as listener before being added as a section.
     */
    protected ChartView createChartView(String tag)
    {
        // Check max views
        if (getChartLayout().getViewCount()>=ChartCore.getIndicators().getSize())
            return null;

        ChartView newView=new ChartView(getApplicationContext());
        newView.setTag(tag);

        ViewGroup.LayoutParams newParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newView.setLayoutParams(newParams);
        applyChartStyle(newView);

        newView.addIndicatorListener(this);
        newView.addDateListener(this);
        newView.addScaleListener(this);
        newView.addDataListener(this);
        newView.addScrollListener(this);

        getChartLayout().addSection(newView);
        newView.requestLayout();

        return newView;
    }

    /**
     * The main panel takes all the height alone, 80 percent beside one other panel when a volume
     * indicator exists (60 otherwise), and 40 percent with three or more; the rest is split
     * evenly. For example four views give 0.4 and three times 0.2. Dividers are recalculated in a
     * posted step after the heights are set.
     */
    protected void distributeViewHeights()
    {
        int viewCount= getChartLayout().getViewCount();

        if (viewCount==0)
            return;

        float mainViewHeight=1;
        if (viewCount>1) {
            if (viewCount==2)
                mainViewHeight=hasVolumeIndicator() ? 0.80f : 0.60f;
            else
                mainViewHeight=0.4f;
        }

        ArrayList<Float> pcts=new ArrayList<Float>();
        for (int i1 = 0; i1 < viewCount; i1++) {
            if (i1==0) {
                pcts.add(mainViewHeight);
            } else {
                pcts.add((1.0f-mainViewHeight)/(viewCount-1));
            }
        }

        final DividedLayout layout= getChartLayout();
        layout.setChildPercentageHeights(pcts);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                layout.updateDividerPositions();
            }
        });
    }

    /**
     * Draws only if some flags are already pending, since refreshChart returns at once when
     * pendingRefreshFlags is 0.
     */
    @Override
    public void onEvent(EventObject event) {
        refreshChart();
    }

    @Override
    public void onChanged() {

    }

    @Override
    public void rangeReset(RangeEvent event) {
        updateToolSpinner(event.getRange());
    }

    /**
     * Passes whether the fetch length changed to the loader's consumers, then shows the
     * partial-data warning if needed.
     */
    protected void setChartLoaded(boolean value)
    {
        this.dataProvider.calculateConsumers(value);
        checkedPendingNotice();
    }

    /**
     * Page width is the number of bars shown; withSize also hands the full bar list to the scroll
     * bar.
     */
    protected void updateScrollBar(boolean withSize)
    {
        ChartScrollBar bar=getScrollBar();
        bar.setEnabled(true);
        bar.setPageWidth(barCount);
        if (withSize)
            bar.setData(dataProvider.getLastN(0));
        bar.invalidate();
    }

    @Override
    public void onOrders(Order[] orders)
    {
    }

    /**
     * openOrderForSymbol reads these names later; until this runs the field stays null and it
     * shows the loading message.
     */
    @Override
    public void onUserAccounts(int errorCode, String[] accountNames) {
        this.accountNames = accountNames;
    }

    @Override
    protected void onAdsLoaded() {
        // Set dividers position
        distributeViewHeights();
    }

    /**
     * Starts at 50 dp and widens to the widest formatted close price plus priceLabelMargin, over
     * the main bars and every indicator curve, each formatted with its own fraction. Skipped when
     * the loader has no symbol.
     */
    protected void computeLabelPadding()
    {
        if (this.dataProvider.getService()==null)
            return;

        this.labelPadding= AppHelper.dpToPx(this, 50.0f);

        // Calculate text width for price axis
        ArrayList sources=new ArrayList();
        ArrayList fractions=new ArrayList();
        sources.add(this.dataProvider.getLastN(0));
        fractions.add(Integer.valueOf(this.dataProvider.getService().getFraction()));
        for (int i = 0; i < seriesList.size(); i++) {
            ArrayList<SeriesSpec> curves=((SeriesState) seriesList.get(i)).getIndicator().getCurves();
            for (int j = 0; j < curves.size(); j++) {
                sources.add(curves.get(j).points);
                fractions.add(Integer.valueOf(((SeriesState) seriesList.get(i)).getIndicator().getCurveFraction(j, this.dataProvider.getService().getFraction())));
            }
        }

        int labelMargin=getResources().getDimensionPixelSize(R.dimen.priceLabelMargin);
        for (int i = 0; i < sources.size(); i++) {
            for (int j = 0; j < ((List) sources.get(i)).size(); j++) {
                PriceBar date=((PriceBar)((List) sources.get(i)).get(j));
                if (date.empty)
                    continue;
                String labelText=NumberFormatter.formatPrice(date.close, (Integer) fractions.get(i));

                float textWidth= measureLabelWidth(labelText);
                this.labelPadding=(int) Math.max(this.labelPadding, textWidth + labelMargin);
            }
        }
    }

    /**
     * Configures the loader with the current symbol, a compression the symbol supports, the
     * alignment setting, this activity as listener and the offline bars read from the cache file,
     * or null.
     */
    protected void loadDataProvider()
    {
        SymbolDetails serviceDetails=getCurrentSymbolInfo();
        this.stockExchange = serviceDetails.getExchange();
        final ChartSettingsItem settings = getSettings(serviceDetails.getCode());

        this.cachedChartData = loadCachedChartData(settings);

        this.dataProvider.configure(serviceDetails, resolveCompression(serviceDetails, settings.compression), settings.alignDataToSmallestCurve, this, cachedChartData);
    }

    /**
     * The order matters: maxBarCount is set before setFutureCount reads getMaxScrollOffset, the
     * loader is configured before prepareChartState reads its symbol, and settings are resolved
     * before reloadSymbolData and rebuildIndicators use them. Quote updates start only when
     * setupTradeControls created a subscription.
     */
    @Override
    protected void checkInitialization() {

        super.checkInitialization();

        this.maxBarCount=computeMaxBarCount();

        loadDataProvider();

        prepareChartState();

        this.dataProvider.setFutureCount(getMaxScrollOffset());

        reloadSymbolData(false);
        updateRenderer();
        rebuildIndicators();
        restoreDividerPositions();
        setupNewsFeed();
        refreshMenuItems();

        if (this.quoteSubscription !=null) {
            this.quoteSubscription.start();
            this.quoteSubscription.startRefreshThread();
        }

        ChartCore.getSettings().onSymbolChanged(this, this.symbol);
    }

    /**
     * Posted to the UI thread; errors are shown only while the activity is visible, code 0 as the
     * generic message and any other code through showErrorForCode.
     */
    @Override
    public void onError(int requestId, final int errorCode, String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePurchaseIcon();
                if (isActivityVisible()) {
                    if (errorCode==0)
                        AppHelper.showMessageDialog(FinancialChart.this, R.string.errorUnknown);
                    else
                        showErrorForCode(errorCode);
                }
            }
        });
    }

    @Override
    public void onOrders(int errorCode, Order[] orders)
    {
    }

    public void onPurchaseStateChanged(int state)
    {
    }

    /**
     * Applies the current theme's colours; used for new views and again after a theme change.
     */
    protected void applyChartStyle(ChartView view)
    {
        ChartTheme theme= ChartTheme.getCurrentTheme();
        view.setStyle(theme.getColors());
    }

    /**
     * Removes all indicator panels and series and recreates them from indicatorConfigs, keeping
     * only configs the registry reports as available. Each indicator goes to its destination panel
     * or the shared indicators panel, creating the view when needed; creation errors skip that
     * indicator.
     */
    protected void rebuildIndicators()
    {
        if (this.indicatorConfigs ==null)
            return;

        removeTagViews();

        clearSeriesList();

        // Find default date view, where to place volume data
        IndicatorConfig volumeIndicator = getVolumeIndicator();

        // The loader's fetch length is zeroed before consumers are added and compared afterwards;
        // a change is passed to setChartLoaded and requests FLAG_SCROLL.
        int currentCount=dataProvider.getFetchLength();
        dataProvider.setFetchLength(0);

        final IndicatorConfig[] indicatorList= IndicatorConfigRegistry.getInstance().filterAvailableConfigs(this.indicatorConfigs);

        for (int i1 = 0; i1 < indicatorList.length; i1++) {
            final IndicatorConfig config=indicatorList[i1];

            String indName;
            if (config.getDestinationPanel()!=null)
                indName =config.getDestinationPanel();
            else
                indName =indicatorsTag();
            ChartView indicatorView=findViewByTag(indName);
            if (indicatorView==null)
                indicatorView= createChartView(indName);

            if (indicatorView==null) continue;

            IndicatorBase instance;
            try {
                instance = IndicatorBase.createIndicator(config);
            } catch (Throwable e) {
                Log.e(getClass().getName(), "Create indicator error", e);
                continue;
            }

            this.dataProvider.addConsumer(instance);

            SeriesState curState = new SeriesState(instance, indicatorView);
            curState.setCount(instance.getMaxFraction(this.dataProvider.getService().getFraction()));
            // Series outside the main panel are flagged; refreshView passes this flag to setData.
            curState.setFlagged(!indicatorView.getTag().toString().equals(mainTag()));

            // The volume indicator gets valid false and enabled true when it can share the main
            // panel, which refreshChart turns into no auto scaling and stroke width 0; every other
            // series gets the opposite pair.
            if (volumeIndicator!=null && IndicatorConfig.compare(volumeIndicator, config, false) && canShareMainPanel(config)) {
                curState.setValid(false);
                curState.setEnabled(true);
            } else {
                curState.setValid(true);
                curState.setEnabled(false);
            }

            this.seriesList.add(curState);
        }

        boolean fetchChanged=dataProvider.getFetchLength()!=currentCount;

        setChartLoaded(fetchChanged);

        if (fetchChanged)
            requestRefresh(FLAG_SCROLL);

        distributeViewHeights();
    }

    protected void updateRenderer()
    {
        chartStyle= ChartTheme.getCurrentTheme().createSeries(chartType);
    }

    /**
     * True only when the config targets a panel other than the main one and no other config
     * targets the same panel.
     */
    protected boolean canShareMainPanel(IndicatorConfig config)
    {
        boolean result=!isMainView(config.getDestinationPanel());
        if (result && this.indicatorConfigs !=null) {
            for (int i1 = 0; i1 < this.indicatorConfigs.length; i1++) {
                if (config!=this.indicatorConfigs[i1] && ChartUtils.equalStrings(this.indicatorConfigs[i1].getDestinationPanel(), config.getDestinationPanel())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns false here, so every view is rebuilt after a scroll; refreshChart consults it per
     * view.
     */
    protected boolean shouldSkipScroll(ChartView view, int scrollDiff)
    {
        return false;
    }

    protected boolean isMainView(String tagObject)
    {
        return mainTag().compareTo(tagObject)==0;
    }

    /**
     * value is a percentage, positive to zoom in: the goal is barCount*(1-value/100), so 60 bars
     * give 48 when zooming in by 20 and 72 when zooming out by 20. Zoom to fit is turned off.
     */
    public void zoomChart(int value)
    {
        ChartScrollBar bar=getScrollBar();
        int scrollPos = bar.getScrollPos();
        ChartSettingsItem settings= getSettings(this.dataProvider.getService().getCode());
        int curCount=settings.barCount;

        settings.zoomToFit=false;

        int goalCount=(int) (barCount*(1-value/100.0));
        // When truncation would leave the count unchanged on a zoom out, one bar is added so
        // zooming out still moves; for example 3 bars times 1.2 truncates to 3 and becomes 4.
        if (goalCount == curCount && value<0)
            goalCount += 1;

        // The stored count is clamped between maxBarCount and the number of loaded bars, and left
        // as it is while the data is invalid.
        if (!this.dataProvider.isInvalid()) {
            settings.barCount = Math.min(this.dataProvider.getCount(), Math.max(maxBarCount, goalCount));
        }

        saveSettingsCache();

        // When scrolled, the position moves by half the change in bar count, clamped to the scroll
        // range; for example going from 60 to 48 bars at position 10 gives 16.
        if (scrollPos!=0) {
            int newScroll=Math.max(0, Math.min(scrollPos + ((curCount-settings.barCount)/2), bar.getScrollMax()));
            bar.setScrollPos(newScroll);
        }

        requestRefresh(FLAG_STYLE|FLAG_SCROLL);
        refreshChart();
    }

    protected boolean hasVolumeIndicator()
    {
        return getVolumeIndicator()!=null;
    }

    /**
     * Puts the action code into the launching intent under ActivityResult and finishes with
     * RESULT_OK.
     */
    protected void finishWithAction(SymbolAction action)
    {
        Intent output=getIntent();
        output.putExtra("ActivityResult", action.getCode());
        setResult(Activity.RESULT_OK, output);
        this.finish();
    }

    /**
     * Restores inline cached bars to files only when this call performed the first load.
     */
    protected void initCache()
    {
        boolean cached= FinancialChart.cacheLoaded;
        FinancialChart.loadCacheSymbols(WorkspaceManager.getInstance().getWorkspace());
        if (!cached)
            restoreCachedCharts();
    }

    @Override
    public void onPositions(int errorCode, Position[] items)
    {
    }

    /**
     * Rebuilds the curves one view draws. The first curve with points only triggers the work: all
     * curves are then cut to the visible window and passed with static guide lines and the count
     * of indicators that can have data. Does nothing until the views have reported a positive bar
     * count.
     */
    protected void refreshView(ChartView view, int refreshFlags)
    {
        if (pendingBarCount<=0) return;

        int offs=getScrollBar().getScrollPos();

        ArrayList curves=collectCurvesForView(view);

        for (int i1 = 0; i1 < curves.size(); i1++) {
            if (((SeriesSpec)curves.get(i1)).points==null || ((SeriesSpec)curves.get(i1)).points.size()<=0)
                continue;
            ChartSettingsItem settings= getSettings(this.dataProvider.getService().getCode());

            this.barCount =countCurveBars(curves, computeBarCount(settings), pendingBarCount);
            ArrayList curvesAggregated=buildAggregatedCurves(curves, computeBarCount(settings), pendingBarCount, offs);

            ArrayList guides=new ArrayList();
            int enabledSeriesCount=0;
            ArrayList indicators= getSeriesForView(view);
            for (int i = 0; i < indicators.size(); i++) {
                final IndicatorBase curIndicatorEntry =(IndicatorBase)indicators.get(i);
                if (curIndicatorEntry.getStaticLines()!=null) {
                    guides.addAll(((IndicatorBase)indicators.get(i)).getStaticLines());
                }
                if (curIndicatorEntry.canHaveData()) enabledSeriesCount++;
            }
            boolean isAlign=false;
            SeriesState entry=findSeriesFor(view);
            if (entry!=null)
                isAlign=entry.getFlagged();
            view.setData(curvesAggregated, labelList, guides, isAlign,
                    enabledSeriesCount, offs!=0);

            break;
        }
    }

    @Override
    public void valueChanged(ValueEvent event)
    {
        // The screen follows the view's tool (Select once a drawing is finished), so picking the
        // same tool again starts a new drawing.
        this.drawingMode=event.getValue();
        // Every other view follows the source view's tool without extra data; the source view
        // already has it.
        List views= getChartLayout().getViews();

        for (int i1 = 0; i1 < views.size(); i1++) {
            final ChartView view=(ChartView) views.get(i1);
            if (view==event.getSource())
                continue;
            view.setDrawingToolMode(event.getValue(), null);
        }
    }

    /**
     * Only records flags; nothing is drawn until refreshChart runs.
     */
    protected void requestRefresh(int flags)
    {
        this.pendingRefreshFlags |=flags;
    }

    @Override
    public void onAccountBalance(int fraction, PortfolioRow alerts) {
    }

    protected ArrayList getSeriesForView(ChartView view)
    {
        ArrayList result=new ArrayList();

        for (int i = 0; i < seriesList.size(); i++) {
            if (((SeriesState) seriesList.get(i)).getAdapter()==view)
                result.add(((SeriesState) seriesList.get(i)).getIndicator());
        }
        return result;
    }

    /**
     * Once no symbol is pending, hides the icon and runs the private onDataReady, both posted to
     * the UI thread.
     */
    @Override
    public void onDataReady(DataSeries feed)
    {
        removeFromPending();

        if (pendingSymbols.size()==0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hidePurchaseIcon();
                    onDataReady();
                }
            });
        }
    }

    /**
     * Applies the pending FLAG_ bits in one pass; it returns at once with no flags or a finished
     * activity, and clears the flags without drawing when the loader has no symbol.
     */
    protected void refreshChart()
    {
        if (this.pendingRefreshFlags !=0 && ChartUtils.isActivityAlive(this))
        {
            if (this.dataProvider.getService()==null) {
                this.pendingRefreshFlags =0;
                return;
            }

            final SymbolDetails info=dataProvider.getService();

            final ArrayList<View> views= getChartLayout().getViews();
            final ChartSettingsItem settings= getSettings(info.getCode());
            int flags=this.pendingRefreshFlags;

            int goalPending;

            // Without FLAG_INDICATORS or FLAG_STYLE the views are not reconfigured, and
            // goalPending -1 turns off the bar count correction below.
            if ((flags &FLAG_INDICATORS)==0 && (flags &FLAG_STYLE)==0) {
                goalPending=-1;
            } else {
                if ((flags &FLAG_INDICATORS)!=0) {

                    computeLabelPadding();

                    // Integer.MAX_VALUE lets the Math.min below take the settings' count and marks
                    // the pass unfinished until a view reports its real count.
                    pendingBarCount=Integer.MAX_VALUE;
                }

                // Bars wanted: computeBarCount capped by what the views last reported; for example
                // a stored 80 with views reporting 60 gives 60.
                goalPending=Math.min(computeBarCount(settings), pendingBarCount);

                ArrayList drawingToolsData=loadDrawingToolsData(settings);
                for (int i1 = 0; i1 < views.size(); i1++) {
                    final ChartView view=(ChartView) views.get(i1);

                    // Update chart view properties
                    ChartConfig chartConfig = new ChartConfig();

                    SeriesState stateEntry=findSeriesFor(view);
                    chartConfig.showGrid=true;
                    chartConfig.markerSize=goalPending;
                    chartConfig.showAxis= chartStyle instanceof LineType;
                    chartConfig.autoScale=stateEntry!=null ? stateEntry.getValid() : true;
                    if (stateEntry!=null && stateEntry.getEnabled())
                        chartConfig.strokeWidth=0;

                    if (isMainView(view.getTag().toString())) {
                        chartConfig.gap=info.getFraction();
                        view.setShowLastValueMarkerFlag(true);
                    } else {
                        chartConfig.gap=stateEntry!=null ? stateEntry.getCount() : info.getFraction();
                        view.setShowLastValueMarkerFlag(false);
                    }

                    chartConfig.seriesType= chartStyle;
                    chartConfig.enabled=true;
                    chartConfig.scaleX=2;
                    chartConfig.animated=true;

                    chartConfig.zoom(view.getChartMarginOffset());

                    try {
                        // Each view returns how many bars it can show, and the value from the last
                        // view configured is kept; a failure sets 0, which stops refreshView. The
                        // third argument is true for every view except the last.
                        pendingBarCount=view.applyRangeData(chartConfig, labelPadding, i1<views.size()-1, dataProvider.getPeriod());
                    } catch (Throwable e) {
                        Log.e(this.getClass().getName(), "Chart setup error", e);
                        pendingBarCount = 0;
                    }

                    // Restore drawing tools
                    if ((this.pendingRefreshFlags & FLAG_RELOAD)!=0) {
                        // Only with FLAG_RELOAD are drawings put back; a view beyond the saved
                        // list has its drawings cleared.
                        try {
                            if (i1<drawingToolsData.size()) {
                                JSONArray drawingToolData=(JSONArray) drawingToolsData.get(i1);
                                view.setDrawingToolsData(drawingToolData);
                            } else
                                view.setDrawingToolsData(null);
                        } catch (Throwable e) {
                            Log.e(this.getClass().getName(), "Chart setup error", e);
                        }
                    }

                    // The first view shows symbol and compression as heading and the toolbar title
                    // is cleared; other views list their indicator names.
                    if (i1==0) {
                        view.setHeadingText(buildHeadingText());
                        getAdsManager().setTitle("");
                    } else
                        view.setHeadingText(buildIndicatorNames(view));

                    view.setCrosshairEnabled(settings.showCrosshair);
                }
            }

            // After a scroll, views are rebuilt only if the position differs from lastScrollPos,
            // and shouldSkipScroll can exclude a view.
            if ((this.pendingRefreshFlags &FLAG_VIEW)!=0 && lastScrollPos>=0) {
                int curScrollPos=getScrollBar().getScrollPos();

                int diff = lastScrollPos -curScrollPos;

                if (diff!=0) {

                    for (int i1 = 0; i1 < views.size(); i1++) {
                        if (!shouldSkipScroll((ChartView) views.get(i1), diff))
                            refreshView((ChartView) views.get(i1), FLAG_DATA);
                    }

                    lastScrollPos=getScrollBar().getScrollPos();
                }
            }

            // Curves are rebuilt after a completed indicator pass (the reported count is neither 0
            // nor Integer.MAX_VALUE) or when FLAG_DATA or FLAG_STYLE is set.
            if ((pendingBarCount != 0 && pendingBarCount != Integer.MAX_VALUE && (this.pendingRefreshFlags &FLAG_INDICATORS)!=0) ||
                    (this.pendingRefreshFlags &FLAG_DATA)!=0 ||
                    (this.pendingRefreshFlags &FLAG_STYLE)!=0) {
                for (int i1 = 0; i1 < views.size(); i1++)
                    refreshView((ChartView) views.get(i1), pendingRefreshFlags);
            }

            // The scroll bar's data is replaced only when indicators were also refreshed;
            // otherwise just page width and drawing are updated.
            if ((this.pendingRefreshFlags &FLAG_SCROLL)!=0) {
                updateScrollBar(((this.pendingRefreshFlags &FLAG_INDICATORS)!=0));
            }

            // If the views ended up with fewer bars than wanted and the data is complete, the
            // stored bar count is lowered to what was shown and the pass is repeated. The flags
            // are still set at this point, so the recursive call redoes the same work with the
            // smaller stored count. Views that have not been laid out yet showed nothing, so
            // nothing is lowered until they report a bar count.
            if (goalPending>=0 && pendingBarCount!=Integer.MAX_VALUE && (barCount<goalPending) && !dataProvider.isInvalid()) {
                // Update cached settings
                settings.barCount=barCount;
                saveSettingsCache();

                refreshChart();// Retry
            }

            // Flags stay set while a view still reports Integer.MAX_VALUE, so the next
            // refreshChart repeats the whole pass.
            if (pendingBarCount!=Integer.MAX_VALUE)
                this.pendingRefreshFlags =0;

            checkedPendingNotice();
        }
    }

    protected void removeChartView(String tag)
    {
        ChartView view=findViewByTag(tag);
        if (view!=null) {
            view.removeIndicatorListener(this);
            view.removeDateListener(this);
            view.removeScaleListener(this);
            view.removeDataListener(this);
            view.removeScrollListener(this);
            getChartLayout().removeSection(view);
        }
    }

    protected DividedLayout getChartLayout()
    {
        return (DividedLayout) findViewById(R.id.chartLayout);
    }

    @Override
    public void onPreview(int fraction, OrderPreview summary)
    {
    }

    /**
     * Returns the last view whose tag matches, or null; views without a tag are skipped.
     */
    protected ChartView findViewByTag(String tag)
    {
        ChartView result=null;
        ArrayList<View> views= getChartLayout().getViews();

        for (int i1 = 0; i1 < views.size(); i1++) {
            View view=views.get(i1);
            if (view.getTag()!=null && view.getTag().toString().compareTo(tag)==0) {
                result=(ChartView) view;
            }
        }

        return result;
    }

    @Override
    public void onCancel(int fraction, boolean enabled) {
    }

    /**
     * Reconfigures the loader from scratch when reload is true or the compression changed,
     * deleting the offline file and passing null so no cached bars are reused. It then applies the
     * spike filter and passes adjustForSplits to setEnabled.
     */
    protected void reloadSymbolData(boolean reload)
    {
        removeFromPending();

        final SymbolDetails symbol=this.dataProvider.getService();

        final ChartSettingsItem settings= getSettings(symbol.getCode());

        this.dataProvider.setSpikeFilter(settings.filterGlitches);

        if (reload || this.dataProvider.getPeriod()!= settings.compression) {
            deleteCachedFile(toCacheFileName(symbol.getCode()));
            FinancialChart.saveSettingsCache();
            this.dataProvider.configure(symbol, settings.compression,
                    settings.alignDataToSmallestCurve, this, null);
        }

        getAdsManager().setTitle(buildHeadingText());

        this.dataProvider.setEnabled(settings.adjustForSplits);

        // When isPeriodCovered reports the loader already holds the requested range, the symbol is
        // marked pending and, if cached bars were loaded, a background thread waits for layout
        // before calling onDataReady.
        if (isPeriodCovered(this.dataProvider, settings)) {
            showPurchaseIcon();
            pendingSymbols.add(dataProvider.getService());

            if (cachedChartData!=null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        waitForLayoutAndRefresh();
                    }
                }).start();
            }
        }
    }

    /**
     * Only the first quote is used; its type and sector are written into quoteTypeText and
     * quoteSectorText on the UI thread.
     */
    @Override
    public void onQuotes(final SymbolQuote[] quotes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SymbolQuote quote=quotes[0];
                TextView typeText=(TextView) findViewById(R.id.quoteTypeText);
                typeText.setText(quote.getType());
                TextView sectorText=(TextView) findViewById(R.id.quoteSectorText);
                sectorText.setText(quote.getSector());
            }
        });
    }

    /**
     * Scrolls from a chart view move the scroll bar, clamped to 0 through getScrollMax for
     * relative drags and taken as given for absolute ones, and request FLAG_SCROLL and FLAG_VIEW;
     * for example position 10 with a relative amount of -15 becomes 0. Scrolls from the scroll bar
     * itself only need FLAG_VIEW.
     */
    @Override
    public void onScroll(ScrollEvent event)
    {
        int flags;

        if (event.getSource() instanceof ChartView) {
            int pos;

            if (event.getMode() == ScrollMode.Relative) {
                int scrollPos=getScrollBar().getScrollPos();
                pos=Math.max(0, Math.min(getScrollBar().getScrollMax(), scrollPos + event.getAmount()));
            } else {
                pos = event.getAmount();
            }

            getScrollBar().setScrollPos(pos);
            flags=FLAG_SCROLL|FLAG_VIEW;
        } else {
            flags=FLAG_VIEW;
        }

        requestRefresh(flags);
        refreshChart();
    }

    /**
     * Results that arrive before initialization are stored with setPendingResult. Without a loader
     * symbol the app is restarted. Each request code goes to its handler, and a refresh afterwards
     * draws whatever flags they set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isInitStarted()) {
            setPendingResult(new ActivityResultData(requestCode, resultCode, data));
            return;
        }

        final SymbolDetails extInfo=this.dataProvider != null ? this.dataProvider.getService() : null;

        if (extInfo==null) {
            restartApp();
            return;
        }

        final String symbolCode=extInfo.getCode();
        switch (requestCode) {
            case SETTINGS_REQUEST:
                if (data!=null) {
                    applyChartPreferencesResult(data, symbolCode);
                }
                break;
            case CHOOSE_TEMPLATE_REQUEST:
                if (data!=null) {
                    applyTemplateResult(data, symbolCode);
                }
                break;
            case INDICATOR_CHOOSE_REQUEST:
                if (data!=null) {
                    applyIndicatorResult(data, symbolCode);
                }
                break;
            case 1010:
                reloadSymbolData(true);
                break;
            case SET_THEME_REQUEST:
                applyChartThemeResult();
                break;
            case RELOAD_REQUEST:
                if (resultCode==Activity.RESULT_OK) {
                    reloadAfterTemplate();
                }
                break;
        }
        refreshChart();
    }

    /**
     * Back first collapses an expanded toolbar panel and only leaves the screen when it is already
     * collapsed.
     */
    @Override
    public void onBackPressed() {
        ToolbarPanel panel=getAdsManager();
        if (panel.isExpanded())
            panel.collapse();
        else
            super.onBackPressed();
    }

    /**
     * Recomputes menu and overlay visibility for the new width and orientation, and replaces the
     * adContainer view with a freshly inflated news_panel_layout before initializeAds. After 500
     * ms the dividers are recalculated and a full indicator refresh is requested.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        setDrawingMenuItemsVisible(this.drawingMode==DrawingType.None);
        updateOverlayToolbar(this.drawingMode==DrawingType.None);

        final ViewGroup layoutGroup=(ViewGroup) findViewById(R.id.rootLayout);
        View existingPanel=layoutGroup.findViewById(R.id.adContainer);
        if (existingPanel!=null) {
            layoutGroup.removeView(existingPanel);
            final LayoutInflater inflater=LayoutInflater.from(this);
            final View newPanelView=inflater.inflate(R.layout.news_panel_layout, layoutGroup, false);
            layoutGroup.addView(newPanelView);
            initializeAds(R.id.adContainer);
        }

        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChartLayout().updateDividerPositions();
                requestRefresh(FLAG_INDICATORS|FLAG_SCROLL);
                refreshChart();
            }
        }, 500);

    }

    /**
     * The order matters: the settings cache and theme are loaded before any view exists, the
     * loader and main view are created before the symbol is read, and the symbol must be known
     * before the title, orientation, scroll bar mode and trade controls, which call getSettings or
     * SymbolDataCache. The intent's symbol takes precedence over saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("Chart");

        super.onCreate(savedInstanceState);

        initCache();

        loadChartTheme();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.chart_layout);

        List<Integer> std= Arrays.asList(R.id.actionIndicators, R.id.actionSymbolInfo,
                R.id.actionZoomIn, R.id.actionZoomOut, R.id.actionManageTemplates, R.id.actionSaveTemplate,
                R.id.actionChartTheme, R.id.actionChartPreferences);

        List<Integer> drawingTools=Arrays.asList(R.id.toolSelect, R.id.toolLine, R.id.toolTrendLine, R.id.toolChannel,
                R.id.toolFibonacciFan, R.id.toolFibonacciArc, R.id.toolFibonacciRetracements, R.id.toolText, R.id.toolClearAll);

        final ToolbarPanel panel=getAdsManager();
        panel.setBackVisible(true);
        panel.bindAnchor(R.id.toolbarAnchor, std);
        panel.bindPanel(R.id.drawingToolsAnchor, R.id.drawingToolsPanel, drawingTools);
        panel.attachTouchListener(R.id.toolbarHandle);
        panel.setListener(new ScrollCallback() {
            @Override
            public void onStart() {
                setViewsEnabled(true);
            }

            @Override
            public void onEnd() {
                setViewsEnabled(false);
            }

            @Override
            public void onProgress(int panelId, int itemId) {
                onMenuAction(panelId, itemId);
            }
        });
        ChartCore.getAlerts().bindView(findViewById(R.id.toolbarAnchor));

        setupColorButtons();

        // The loader is created here but only configured in checkInitialization through
        // loadDataProvider.
        this.dataProvider = new AutoRefreshLoader(ServiceRequestQueue.getInstance(), true);

        createChartView(mainTag());

        if (getIntent().hasExtra("symbol")) {
            this.symbol = getIntent().getStringExtra("symbol");
        } else if (savedInstanceState!=null && savedInstanceState.containsKey("symbol")) {
            this.symbol = savedInstanceState.getString("symbol");
            this.stockExchange =savedInstanceState.getString("stockExchange");
        }

        if (getIntent().hasExtra("symbolListEnabled")) {
            this.symbolListEnabled =getIntent().getBooleanExtra("symbolListEnabled", false);
        } else if (savedInstanceState!=null && savedInstanceState.containsKey("symbolListEnabled")) {
            this.symbolListEnabled =savedInstanceState.getBoolean("symbolListEnabled");
        }

        // A ChartSettingsItem passed as notifAdditionalData replaces the stored compression and
        // period before anything reads them.
        if (getIntent().hasExtra("notifAdditionalData"))
            if (this.symbol!=null)
                copySettingsFromParcel(this.symbol, getIntent().getParcelableExtra("notifAdditionalData"));

        getScrollBar().addScrollListener(this);
        getChartLayout().setOnDividerChangeListener(this);

        initializeAds(R.id.adContainer);

        SymbolDetails extInfo= SymbolDataCache.getInstance().get(this.symbol);

        panel.setTitle(extInfo.getDisplayName());

        Spinner drawingToolSpinner=(Spinner) findViewById(R.id.drawingToolSpinner);
        drawingToolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setAllDrawingToolsSize(position+1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        applyOrientationLock();
        updateScrollBarMode();

        setupNewsPanel();

        setupButtons();
        setupTradeControls();
    }

    /**
     * Menu-dependent setup happens here: the trade item is shown only with broker details, and
     * after optionsMenu2 is assigned the drawing buttons are hidden and titles and icons
     * refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chart_menu, menu);
        boolean result=super.onCreateOptionsMenu(menu);

        final ChartSettingsItem settings= getSettings(this.symbol);

        final MenuItem crosshairItem=menu.findItem(R.id.menuCrosshair);
        setCrosshairToggle(crosshairItem, settings.showCrosshair);

        ToggleButton crossBtn=(ToggleButton) crosshairItem.getActionView().findViewById(R.id.crosshairToggle);
        crossBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleCrosshair(crosshairItem);
            }
        });

        final SymbolDetails info=SymbolDataCache.getInstance().get(this.symbol);
        AccountState brokerInfo=ChartManager.getInstance().getDetails(info.getDataProvider());
        boolean enabled=brokerInfo!=null;

        MenuItem buyMenu=menu.findItem(R.id.menuTrade);
        if (buyMenu!=null) buyMenu.setVisible(enabled);

        this.optionsMenu2=menu;

        setDrawingButtonsVisible(false);
        updateOverlayToolbar(true);

        setDrawingMenuItemsVisible(drawingMode==DrawingType.None);

        refreshMenuState();

        return result;
    }

    /**
     * The view list is fetched before super.onDestroy. All cleanup sits in one try, so a
     * DestroyFailedException from the loader skips the steps after it.
     */
    @Override
    public void onDestroy() {
        ArrayList<View> views= getChartLayout().getViews();
        super.onDestroy();
        try {
            // Destroyable.destroy is the call that may fail with DestroyFailedException.
            ((javax.security.auth.Destroyable) this.dataProvider).destroy();
            getScrollBar().clearData();
            getScrollBar().destroyDrawingCache();

            for (int i1 = 0; i1 < views.size(); i1++) {
                ((ChartView)views.get(i1)).destroy();
                ((ChartView)views.get(i1)).destroyDrawingCache();
            }

            if (this.cachedChartData!=null)
                this.cachedChartData.clear();
            this.seriesList.clear();

            if (this.newsFeed !=null)
                this.newsFeed.release();

            if (this.quoteSubscription !=null) {
                this.quoteSubscription.unsubscribeAll();
                this.quoteSubscription.stop();
            }
        } catch (DestroyFailedException e) {
            Log.e(this.getClass().getName(), "Destroy failed", e);
        }
    }

    /**
     * The menu key restores the toolbar anchor and consumes the event; other keys go to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_MENU) {
            getAdsManager().restoreAnchor();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Select mode is set only when clearViewHighlights returns true; every item is still passed to
     * the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuRefresh) {
            reloadSymbolData(true);
        } else if (id == R.id.menuPrevSymbol) {
            finishWithAction(SymbolAction.PrevSymbol);
        } else if (id == R.id.menuNextSymbol) {
            finishWithAction(SymbolAction.NextSymbol);
        } else if (id == R.id.menuDrawingDone) {
            setDrawingMode(DrawingType.None, null);
        } else if (id == R.id.menuDrawingSelect) {
            if (clearViewHighlights())
                setDrawingMode(DrawingType.Select, null);
        } else if (id == R.id.menuPeriod) {
            showPeriodDialog();
        } else if (id == R.id.menuCompression) {
            showCompressionDialog();
        } else if (id == R.id.menuChartType) {
            showChartTypeDialog();
        } else if (id == R.id.menuTrade) {
            openOrderForSymbol();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving drawing mode first stores unsaved drawings in the settings, then persistChartState
     * writes bars and settings; quote updates stop until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setDrawingMode(DrawingType.None, null);
        persistChartState();
        if (newsFeed !=null)
            newsFeed.pause();
        if (this.quoteSubscription !=null) {
            this.quoteSubscription.unsubscribeAll();
            this.quoteSubscription.stop();
        }
    }

    /**
     * Quotes are subscribed again because onPause unsubscribed them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (newsFeed !=null)
            newsFeed.resume();
        if (this.quoteSubscription !=null) {
            this.quoteSubscription.subscribeQuotes(new SymbolDetails[]{SymbolDataCache.getInstance().get(this.symbol)});
            this.quoteSubscription.start();
            this.quoteSubscription.startRefreshThread();
        }
    }

    /**
     * onCreate reads these keys back when the intent carries no symbol or symbolListEnabled extra.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("symbol", this.symbol);
        outState.putString("stockExchange", this.stockExchange);
        outState.putBoolean("symbolListEnabled", this.symbolListEnabled);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    /**
     * Converts the resize size to a percentage, so 0.1 becomes zoomChart(10) and shows about 10
     * percent fewer bars.
     */
    @Override
    public void onResize(ResizeEvent event)
    {
        zoomChart((int) (event.getSize()*100.0f));
    }

    @Override
    public void onClose(int type, boolean disableView)
    {
    }

    protected String indicatorsTag()
    {
        return "_indicators";
    }

    protected String mainTag()
    {
        return "_main";
    }

    @Override
    public void onPortfolioRows(PortfolioRow[] accountList)
    {
    }

    @Override
    public void scaleStarted(ScaleEvent event)
    {
        scaleOtherViews(event.getScale(), (ChartView) event.getSource());
    }

    protected ChartScrollBar getScrollBar()
    {
        return (ChartScrollBar) findViewById(R.id.scrollBar);
    }

    /**
     * Dragging a divider makes the settings permanent and marks them for saving in
     * persistChartState.
     */
    @Override
    public void onDividerChanged() {
        ChartSettingsItem settings=getSettings(this.symbol);
        settings.isTemporary=false;
        settingsChanged=true;
    }

    @Override public void onSend(int fraction, String errorMsg) {
    }

    /**
     * Falls back to the first filtered bar size when the stored one is not offered for the symbol.
     */
    protected Timeframe resolveCompression(final SymbolDetails info, Timeframe origCompres)
    {
        Timeframe[] bars= AppHelper.getFilteredBars(info);
        if (!AppHelper.hasBarOfType(info, origCompres.getCode()))
            origCompres = bars[0];
        return origCompres;
    }

    /**
     * Checks against the loader's current period rather than the settings' compression, falling
     * back to the first allowed type.
     */
    protected ChartType resolveChartType(ChartType origStyle)
    {
        ChartType[] types= AppHelper.getChartTypes(this.dataProvider.getService(),
                this.dataProvider.getPeriod());
        if (!AppHelper.hasChartType(this.dataProvider.getService(),
                this.dataProvider.getPeriod(), origStyle.getCode()))
            origStyle =types[0];
        return origStyle;
    }

    /**
     * The loader reports a failed request here with its error code.
     */
    @Override
    public void onCountChanged(int errorCode) {
        // Goes through onError, where code 0 shows the generic message and any other code goes to
        // showErrorForCode.
        onError(0, errorCode, null);
    }

    /**
     * Forwards to onDataUpdated on the UI thread, where the views can be changed.
     */
    @Override
    public void onBarChanged(final DataSeries source, final PriceBar candle, final boolean refresh) {

        runOnUiThread(new Runnable() {
            @Override public void run() {
                onDataUpdated(source, candle, refresh);
            }
        });
    }

    @Override
    public void scaleEnded(ScaleEvent event)
    {
        // Propagate event
        scaleOtherViews(-1, (ChartView) event.getSource());
    }

    /**
     * Returns the first config the registry recognizes as a volume indicator, or null when there
     * is none or no configs are loaded.
     */
    protected IndicatorConfig getVolumeIndicator()
    {
        IndicatorConfig result=null;
        if (this.indicatorConfigs !=null) {
            for (int i = 0; i < this.indicatorConfigs.length; i++) {
                if (IndicatorConfigRegistry.isVolumeIndicator(this.indicatorConfigs[i])) {
                    result = this.indicatorConfigs[i];
                    break;
                }
            }
        }

        return result;
    }


}
