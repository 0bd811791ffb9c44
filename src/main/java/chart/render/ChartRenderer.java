/*
 * Lays out and draws a price chart: each series becomes one renderer, one drawable item per point
 * and, where it has points, one pixel scale. The usual order is setData for the series,
 * applyConfig for the settings, then layout. layout computes the shared value range, converts
 * every bar to pixel rows, builds the value-axis grid in viewport, redraws the tiles through
 * updateRange and rebuilds the legend entries. A non-null viewport marks a finished layout, and
 * the query, selection and draw methods return early or give -1, null or NaN without one.
 * insertItems updates existing bars in place when fitsView finds the new values still fit the
 * current scale.
 */
package chart.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.BarData;
import app.chart.DataSeries;
import app.chart.LegendEntry;
import app.chart.PointD;
import app.chart.PriceField;
import app.chart.SeriesSpec;
import app.chart.Timeframe;
import util.NumberFormatter;
import com.ralvevex.ChartProCommon.Chart.ChartTheme;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ChartRenderer
{
    /**
     * Index of the selected bar, or -1 for none; updateRange skips this tile except for overlay
     * renderers and never clears its pixels.
     */
    private int selectedIndex = -1;
    private ChartConfig config;
    /**
     * Series in drawing order; position i here pairs with renderers.get(i) and columns.get(i).
     */
    private ArrayList<SeriesSpec> dataSeries;
    private List labels;
    /**
     * stacked and displayMode decide which series share the price scale; computeValueRange and
     * layout test them with different expressions.
     */
    private boolean stacked;
    private int displayMode;
    private boolean expanded;
    /**
     * One list per series with one item per point; a series without points gets an empty list.
     */
    private ArrayList<ArrayList<ChartSeries>> columns;
    /**
     * One scale per series that has points, in series order, so its positions can lag behind those
     * of columns; getLegendRows counts them separately.
     */
    private ArrayList<HitInfo> scaleInfos;
    private ArrayList<BarData> legendItems = new ArrayList();
    private ArrayList<SeriesType> renderers;
    /**
     * Stays null until layout reaches computeViewport; hasLayout tests only this field.
     */
    private DataPoint viewport;
    private BitmapStrip canvasView;
    private int viewHeight;
    /**
     * Smallest plot height in pixels that layout keeps between the two margins scaleX and scaleY.
     */
    private int minPadding = 10;
    private PointF origin;
    private int scrollOffset;
    /**
     * Range from the last layout; fitsView compares its close and low, the extremes that exclude
     * each series' last bar, with incoming values.
     */
    private PriceValues valueRange;
    /**
     * x is the top pixel row of the plot (scaleX) and y the highest value; priceRange below holds
     * the bottom row (bottom - scaleY) and the lowest value.
     */
    private PointD baseRange;
    private PointD priceRange;

    /**
     * columns and viewport start null, so nothing is drawn until setData, applyConfig and layout
     * have run.
     */
    public ChartRenderer(BitmapStrip canvasView)
    {
        this.canvasView = canvasView;
        this.origin = new PointF(0.0F, 0.0F);
        this.scaleInfos = new ArrayList();
        this.renderers = new ArrayList();
    }

    private void selectIfValid(int selectedIndex, boolean includeContext)
            throws ChartException
    {
        // Without a layout columns may be null, so nothing is redrawn.
        if (!this.hasLayout())
        {
            return;
        }
        else
        {
            // The index is checked against the item count of the first series before that one tile
            // is redrawn.
            if (selectedIndex < this.columns.get(0).size() && selectedIndex >= 0)
            {
                this.updateRange(selectedIndex, selectedIndex);
            }

        }
    }

    private void rebuildRenderers()
    {
        // Without a config the renderers stay empty; applyConfigRefresh calls this again once data
        // is present.
        if (this.config == null)
        {
            return;
        }
        else
        {
            // Rebuilt from scratch so that renderers.get(i) matches dataSeries.get(i);
            // computeValueRange, buildItem and updateRange index both lists with the same
            // position.
            this.renderers.clear();

            for (int i = 0; i < this.dataSeries.size(); ++i)
            {
                SeriesSpec spec = this.dataSeries.get(i);
                SeriesType renderer;
                // A series without a source reuses the single config.seriesType instance;
                // getLastValue and getLegendRows treat such series as the main ones.
                if (spec.getSource() == null)
                {
                    renderer = this.config.seriesType;
                }
                else
                {
                    // The negation of the shared-scale test in computeValueRange: an unstacked
                    // series, or a stacked one with width above zero while displayMode is above 1,
                    // gets its own scale.
                    boolean ownScale =
                            !(this.stacked && (this.displayMode <= 1 || !(spec.getWidth() > 0.0F)));
                    ChartTheme theme = ChartTheme.getCurrentTheme();
                    switch (this.dataSeries.get(i).getType())
                    {
                        case HiLowRange:
                            renderer = new CloudType();
                            break;
                        case Candlestick:
                            // The last constructor argument is 0 when showGrid is set and 5
                            // otherwise; the Bar and Arrow cases make the same choice.
                            int retrCount = this.config.showGrid ? 0 : 5;
                            renderer = new CandleStickType(theme.getUpColor(), theme.getFillColor(),
                                                              theme.getDownColor(), theme.getBorderColor(),
                                                              theme.getWickColor(), retrCount);
                            break;
                        case Bar:
                            // Both branches build the same factory and differ only in that third
                            // argument, 0 or 5.
                            renderer = this.config.showGrid ? new SingleFieldSeriesFactory(ownScale,
                                                                                              this.dataSeries.get(i)
                                                                                                      .getIndex(),
                                                                                              0, this.dataSeries.get(i)
                                                                                                         .getMarker()) :
                                                               new SingleFieldSeriesFactory(ownScale,
                                                                                                   this.dataSeries.get(
                                                                                                           i).getIndex(),
                                                                                                   5,
                                                                                                   this.dataSeries.get(
                                                                                                           i)
                                                                                                           .getMarker());
                            ((SingleFieldSeriesFactory)renderer).setVisible(this.config.enabled);
                            // showAxis only ever turns highlighting on; the factory keeps its
                            // default otherwise.
                            if (this.config.showAxis)
                            {
                                ((SingleFieldSeriesFactory)renderer).setHighlighted(true);
                            }
                            break;
                        case MarkBars:
                            renderer = new BoxType(this.dataSeries.get(i).getIndex());
                            break;
                        case DottedLine:
                            renderer = new LineType(this.config.strokeWidth, this.dataSeries.get(i).getIndex(),
                                                          false, true);
                            break;
                        case Arrow:
                            int n1 = this.config.showGrid ? 0 : 5;
                            renderer = new HighLowSeriesFactory(n1);
                            break;
                        default:
                            renderer = new LineType(this.config.strokeWidth, this.dataSeries.get(i).getIndex(),
                                                          false, false);
                    }
                }

                // Every series adds exactly one entry, keeping the two lists the same length.
                this.renderers.add(renderer);
            }

        }
    }

    // Value range of the series that are drawn on the shared price scale
    private PriceValues computeValueRange(ArrayList<SeriesSpec> seriesList)
    {
        // Each extreme starts at the opposite infinity so the first value replaces it; one left at
        // infinity tells layout that no value was found. high and open end as the maximum and
        // minimum, while close and low follow only extremes set by a point that is not the last of
        // its series.
        PriceValues range = new PriceValues();
        range.high = Double.NEGATIVE_INFINITY;
        range.open = Double.POSITIVE_INFINITY;
        range.close = Double.NEGATIVE_INFINITY;
        range.low = Double.POSITIVE_INFINITY;
        // A null list yields the infinite sentinels, which layout treats as no data.
        if (seriesList == null)
        {
            return range;
        }
        else
        {
            for (int seriesIndex = 0; seriesIndex < seriesList.size(); ++seriesIndex)
            {
                // A series is on the shared scale when stacked and either displayMode is at most 1
                // or its width is not positive.
                boolean sharedScale = this.stacked && (this.displayMode <= 1 || !(seriesList.get(
                        seriesIndex).getWidth() > 0.0F));
                PriceBar point;
                // Fixed bounds from a source set both pairs at once, since they are not tied to a
                // last bar.
                if (sharedScale && seriesList.get(seriesIndex).getSource() != null)
                {
                    if (seriesList.get(seriesIndex).getSource().getFixedMaxValue() > range.high)
                    {
                        range.close = range.high = seriesList.get(seriesIndex).getSource().getFixedMaxValue();
                    }

                    if (seriesList.get(seriesIndex).getSource().getFixedMinValue() < range.open)
                    {
                        range.low = range.open = seriesList.get(seriesIndex).getSource().getFixedMinValue();
                    }
                }

                // Points count when the series is on the shared scale or has no positive width;
                // other series are left out of the shared range.
                if (seriesList.get(seriesIndex).points != null && (sharedScale || seriesList.get(
                        seriesIndex).getWidth() <= 0.0F))
                {
                    for (int pointIndex = 0; pointIndex < seriesList.get(seriesIndex).points.size(); ++pointIndex)
                    {
                        point = seriesList.get(seriesIndex).points.get(pointIndex);
                        if (!point.empty)
                        {
                            // The compared field comes from the renderer at the same position, so
                            // renderers must match this list's order.
                            if (PriceField.priceOf(seriesList.get(seriesIndex).points.get(pointIndex),
                                                   this.renderers.get(seriesIndex).getHighField()) > range.high)
                            {
                                range.high = PriceField.priceOf(seriesList.get(seriesIndex).points.get(pointIndex),
                                                                this.renderers.get(seriesIndex).getHighField());
                                // Example: highs 10, 14, 12 give high 14 and close 14, but highs
                                // 10, 12, 15 give high 15 and close 12, because the last point
                                // raised the maximum.
                                if (pointIndex < seriesList.get(seriesIndex).points.size() - 1)
                                {
                                    range.close = range.high;
                                }
                            }

                            // A hidden renderer contributes no low from its data and only pulls
                            // the minimum down to zero if it is above zero.
                            if (this.renderers.get(seriesIndex).isVisible())
                            {
                                if (PriceField.priceOf(seriesList.get(seriesIndex).points.get(pointIndex),
                                                       this.renderers.get(seriesIndex).getLowField()) < range.open)
                                {
                                    range.open = PriceField.priceOf(seriesList.get(seriesIndex).points.get(pointIndex),
                                                                    this.renderers.get(seriesIndex).getLowField());
                                    if (pointIndex < seriesList.get(seriesIndex).points.size() - 1)
                                    {
                                        range.low = range.open;
                                    }
                                }
                            }
                            else
                            {
                                range.open = Math.min(range.open, 0.0D);
                                if (pointIndex < seriesList.get(seriesIndex).points.size() - 1)
                                {
                                    range.low = range.open;
                                }
                            }
                        }
                    }
                }
            }

            // When every extreme came from a last point, close and low fall back to the full-range
            // values.
            if (range.low == Double.POSITIVE_INFINITY)
            {
                range.low = range.open;
            }

            if (range.close == Double.NEGATIVE_INFINITY)
            {
                range.close = range.high;
            }

            return range;
        }
    }

    private ChartSeries buildItem(int seriesIndex, int position, ArrayList<ChartSeries> items, SeriesSpec spec,
                                        int pointIndex, HitInfo scale)
    {
        // With -1, as layout and insertItems pass it, the point at position is used.
        if (pointIndex < 0)
        {
            pointIndex = position;
        }

        ChartSeries item;
        // An empty point gets an EmptySeries holding only its renderer and time.
        if (!spec.points.get(pointIndex).empty)
        {
            Integer colorOverride = null;
            // Only series with a source can override the colour of a bar.
            if (spec.getSource() != null)
            {
                colorOverride = spec.getSource()
                               .getColorOverride(pointIndex, spec.points, seriesIndex);
            }

            // The slot carries the previous, current and next points; next is null for the last
            // point and when the series has a single point.
            item = this.buildCandle(scale, new SeriesSlot(pointIndex > 0 ? spec.points.get(pointIndex - 1) :
                                                                 null,
                                                                  spec.points.get(pointIndex),
                                                                  spec.points.size() == 1 ? null :
                                                                          pointIndex < spec.points.size() - 1 ?
                                                                          spec.points.get(pointIndex + 1) :
                                                                          null),
                                         pointIndex > 0 ? items.get(pointIndex - 1) : null,
                                         this.renderers.get(seriesIndex),
                                         colorOverride);
        }
        else
        {
            item = new EmptySeries(this.renderers.get(seriesIndex),
                                             spec.points.get(pointIndex).time);
        }

        // Chains the item before this position to the new one, so an item rebuilt by insertItems
        // is linked again to its neighbour.
        if (position > 0 && items.get(position - 1).getStart() != null)
        {
            items.get(position - 1).getStart().setNext(item.getStartItem());
        }

        // At position 0 with items already present, the new item is linked ahead of the current
        // first item in both directions.
        if (position == 0 && items.size() > 0)
        {
            if (item.getStart() != null)
            {
                item.getStart().setNext(items.get(0).getStartItem());
            }

            if (items.get(0).getStart() != null)
            {
                items.get(0).getStart().setPrevious(item.getStartItem());
            }
        }

        return item;
    }

    // Works out the pixel scale and the grid step of the value axis
    private void computeViewport()
    {
        // A new object each call, so callers of getViewport holding the old one keep the old
        // values.
        this.viewport = new DataPoint();
        this.viewport.visible = false;
        // bottom is the last pixel row of the view.
        int bottom = this.viewHeight - 1;
        int i;
        // The value axis counts as visible when at least one renderer is visible, so that it spans
        // the range the bars are drawn on.
        {
            for (i = 0; i < this.renderers.size(); ++i)
            {
                if (this.renderers.get(i) != null && this.renderers.get(
                        i).isVisible() && !this.viewport.visible && this.renderers.get(i).isVisible())
                {
                    this.viewport.visible = true;
                }
            }
        }

        // Three cases: some renderer visible with a non-flat range, every renderer hidden, or some
        // renderer visible with a flat range (the final else).
        if (!this.viewport.visible || this.priceRange.y != this.baseRange.y)
        {
            if (this.viewport.visible)
            {
                // maxValue holds pixels per value unit: with bottom 400, scaleX 20, scaleY 30,
                // high 110 and low 100, (370 - 20) / 10 gives 35.
                this.viewport.maxValue = (this.priceRange.x - this.baseRange.x) / (this.baseRange.y - this.priceRange.y);
                // value is the grid step: the range split into padding - 1 intervals and rounded
                // by niceStep with config.gap.
                this.viewport.value = NumberFormatter.niceStep((this.baseRange.y - this.priceRange.y) / (double)(this.config.padding - 1), this.config.gap);
                // minValue is the first multiple of the step at or below the low value.
                this.viewport.minValue = Math.floor(this.priceRange.y / this.viewport.value) * this.viewport.value;

                // size is the pixel row of the first grid line; while it lies at or below bottom
                // the line moves up one step. Example: low 101, step 2, 35 px per unit gives
                // minValue 100 and size 405, then minValue 102 and size 335.
                do
                {
                    this.viewport.size = (float)((double)bottom - (this.viewport.minValue - this.priceRange.y) * this.viewport.maxValue - (double)this.config.scaleY);
                    if (this.viewport.size >= (float)bottom)
                    {
                        this.viewport.minValue += this.viewport.value;
                    }
                }
                while (this.viewport.size >= (float)bottom);
            }
            else
            {
                // Every renderer is hidden, and hidden renderers pull the range down to zero, so
                // the scale runs from zero to the top value.
                this.viewport.maxValue = (this.priceRange.x - this.baseRange.x) / this.baseRange.y;
                this.viewport.value = NumberFormatter.niceStep(this.baseRange.y / (double)(this.config.padding - 1), this.config.gap);
                this.viewport.minValue = 0.0D;
                this.viewport.size = (float)(bottom - this.config.scaleY);
            }
        }
        else
        {
            // Flat range: one unit per grid line around the single value
            this.viewport.maxValue = (bottom - this.config.scaleX - this.config.scaleY) / (this.config.padding - 1);
            // Flat range: each grid line is one value unit apart.
            this.viewport.value = 1.0D;
            this.viewport.minValue = Math.floor(this.baseRange.y) - Math.floor((double)(this.config.padding / 2));
            // With value 100, minValue 98 and padding 5 the bracketed term is zero, so the 98 line
            // sits at bottom - scaleY.
            this.viewport.size = (float)((double)bottom - (double)this.config.scaleY + (this.priceRange.y - (this.viewport.minValue + (double)((this.config.padding - 1) / 2))) * this.viewport.maxValue);
        }

        // offset is the pixel row of value zero: with row 370 for low 100 and 35 px per unit it is
        // 370 + 3500 = 3870, below the view.
        this.viewport.offset = (float)(this.priceRange.x - (0.0D - this.priceRange.y) * this.viewport.maxValue);
        // index is the bottom row, the baseline updateRange gives single-valued renderers; the
        // others get offset.
        this.viewport.index = bottom;
    }

    // Converts the prices of a bar into pixel rows on the given scale
    private ChartSeries buildCandle(HitInfo scale, SeriesSlot slot, ChartSeries previous,
                                          SeriesType renderer, Integer colorOverride)
    {
        // Every price field is read from the current point of the slot; the neighbours are passed
        // on unchanged.
        double open = PriceField.priceOf((PriceBar)slot.getCurrent(), PriceField.Open);
        double high = PriceField.priceOf((PriceBar)slot.getCurrent(), PriceField.High);
        double low = PriceField.priceOf((PriceBar)slot.getCurrent(), PriceField.Low);
        double close = PriceField.priceOf((PriceBar)slot.getCurrent(), PriceField.Close);
        double volume = PriceField.priceOf((PriceBar)slot.getCurrent(), PriceField.Volume);
        Date time = ((PriceBar)slot.getCurrent()).time;
        PriceBar scaled;
        // position is negative only when layout left pixelsPerUnit at -1 for a flat shared range.
        if (scale.position >= 0.0D)
        {
            // Each row is index - scaleY - (price - minPrice) * position, so higher prices get
            // smaller rows. Example: index 400, scaleY 30, minPrice 100, position 35, close 104
            // gives 400 - 30 - 140 = 230.
            scaled = new PriceBar(Math.round(scale.index - this.config.scaleY - (open - scale.minPrice) * scale.position), Math.round(scale.index - this.config.scaleY - (high - scale.minPrice) * scale.position), Math.round(scale.index - this.config.scaleY - (low - scale.minPrice) * scale.position), Math.round(scale.index - this.config.scaleY - (close - scale.minPrice) * scale.position), Math.round(scale.index - this.config.scaleY - (volume - scale.minPrice) * scale.position), time);
        }
        else
        {
            // All fields go to the middle of the plot: with index 400, scaleX 20 and scaleY 30 the
            // row is 400 - 30 - 175 = 195.
            int middle = Math.round(scale.index - this.config.scaleY - (scale.index - this.config.scaleX - this.config.scaleY) / 2);
            double value;
            scaled = new PriceBar(value = middle, value, value, value, value, time);
        }

        // The renderer gets the pixel slot, whose previous entry is the previous item's start
        // item, plus the original price slot.
        return renderer.createSeries(time, new SeriesSlot(previous != null ? previous.getStartItem() : null, scaled, null), slot, colorOverride);
    }

    private void updateFrom(int from)
            throws ChartException
    {
        // Redraws from the given tile through the last tile of the canvas.
        this.updateRange(from, this.canvasView.getTileCount() - 1);
    }

    private void updateRange(int from, int to)
            throws ChartException
    {
        // Ranges outside the tile count are ignored without drawing anything.
        if (from >= 0 && from < this.canvasView.getTileCount())
        {
            if (to >= from && to < this.canvasView.getTileCount())
            {
                for (int column = 0; column < this.columns.size(); ++column)
                {
                    SeriesType renderer = this.renderers.get(column);

                    // The bound is the shorter of the column size and to, so a series with fewer
                    // items stops early.
                    for (int index = from; index <= Math.min(this.columns.get(column).size() - 1, to); ++index)
                    {
                        // The selected tile is left as it is except for overlay renderers, which
                        // draw the selection.
                        if (this.selectedIndex != index || renderer.isOverlay())
                        {
                            ChartBitmap tile = this.canvasView.getTile(index);
                            // Only the first series clears a tile, so later series draw on top of
                            // it; the selected tile keeps its pixels.
                            if (this.selectedIndex != index && column == 0)
                            {
                                tile.clearPixels();
                            }

                            ChartSeries item = this.columns.get(column).get(index);
                            // The slot holds the neighbouring tiles, null at either end and for a
                            // single-item series.
                            SeriesSlot slot = new SeriesSlot(index > 0 ? this.canvasView.getTile(index - 1) : null, tile, this.columns.get(column).size() == 1 ? null : (index < this.columns.get(column).size() - 1 ? this.canvasView.getTile(index + 1) : null));
                            // Single-valued renderers take the bottom row as baseline, others the
                            // row of value zero.
                            item.applyValue(slot, this.canvasView.getMinTileWidth(), renderer.isSingleValued() ? this.viewport.index : this.viewport.offset, this.selectedIndex == index);
                        }
                    }
                }

            }
        }
    }

    public void setData(ArrayList<SeriesSpec> dataSeries, List labels, boolean stacked,
                        int displayMode, boolean expanded)
    {
        // Nulling viewport makes hasLayout false until the next layout, so queries and draw return
        // early in between.
        this.dataSeries = dataSeries;
        this.labels = labels;
        this.stacked = stacked;
        this.displayMode = displayMode;
        this.expanded = expanded;
        this.columns = null;
        this.legendItems.clear();
        this.scaleInfos.clear();
        this.viewport = null;
        // Renderers are only built here when a config is already set; otherwise applyConfigRefresh
        // builds them.
        this.rebuildRenderers();
        this.selectedIndex = -1;
    }

    public void setViewHeight(int viewHeight, boolean refresh)
            throws ChartException
    {
        // Without refresh the new height takes effect at the next layout call.
        this.viewHeight = viewHeight;
        if (refresh)
        {
            this.layout();
        }

    }

    public void setScrollOffset(int scrollOffset, boolean refresh)
            throws ChartException
    {
        // Without refresh the offset is only passed to the canvas at the next layout call.
        this.scrollOffset = scrollOffset;
        if (refresh)
        {
            this.layout();
        }

    }

    public void applyConfig(ChartConfig config)
            throws ChartException
    {
        // Stores the config and rebuilds renderers without laying out again.
        this.applyConfigRefresh(config, false);
    }

    public void applyConfigRefresh(ChartConfig config, boolean refresh)
            throws ChartException
    {
        // Renderer choice depends on config flags, so renderers are rebuilt whenever data is
        // present.
        this.config = config;
        if (this.dataSeries != null)
        {
            this.rebuildRenderers();
        }

        if (refresh)
        {
            this.layout();
        }

    }

    public int insertItems(ArrayList<SeriesSpec> update)
            throws ChartException
    {
        // The series count is checked before fitsView, which indexes renderers by the update's
        // series positions.
        if (this.dataSeries != null && this.dataSeries.size() == update.size() && this.fitsView(update))
        {
            int start;
            // The update's first time is looked up in the first series; a negative result is
            // returned unchanged.
            if ((start = DataSeries.indexOfTime(this.dataSeries.get(0).points, update.get(0).points.get(0).time)) < 0)
            {
                return start;
            }
            else
            {
                for (int series = 0; series < this.dataSeries.size(); ++series)
                {
                    // Only the first point of each update series is written, over the point at
                    // start.
                    this.dataSeries.get(series).points.set(start, update.get(series).points.get(0));
                }

                int rebuilt = 0;

                // Every item from start to the last tile is removed and rebuilt so buildItem links
                // it again to its neighbour; rebuilt counts the tiles.
                for (int index = start; index < this.canvasView.getTileCount(); ++rebuilt, ++index)
                {
                    for (int column = 0; column < this.columns.size(); ++column)
                    {
                        this.columns.get(column).remove(index);
                        ChartSeries item = this.buildItem(column, index, this.columns.get(column), this.dataSeries.get(column), -1, this.scaleInfos.get(column));
                        // The rebuilt item goes back at the same position, or is appended when the
                        // removal left the list shorter.
                        if (index < this.columns.get(column).size())
                        {
                            this.columns.get(column).add(index, item);
                        }
                        else
                        {
                            this.columns.get(column).add(item);
                        }
                    }
                }

                // Lines and non-bar series also redraw the item before the first changed one
                int back = this.config.seriesType instanceof LineType ? 1 : 0;
                // back stays 0 only when the default renderer is not a LineType and every series
                // is of type Bar.
                if (back == 0)
                {
                    for (int series = 0; series < this.dataSeries.size(); ++series)
                    {
                        if (this.dataSeries.get(series).getType() != app.chart.SeriesType.Bar)
                        {
                            back = 1;
                            break;
                        }
                    }
                }

                // Example: start 5 with 8 tiles and back 1 rebuilds 3 items and redraws tiles 4 to
                // 7.
                this.updateRange(Math.max(0, start - back), start + Math.max(0, rebuilt - 1));
                return start;
            }
        }
        else
        {
            // -1 means no data, a different series count, or values that no longer fit the scale.
            return -1;
        }
    }

    protected void buildLegend()
    {
        // A new list each call, so a list returned earlier by getLegendItems keeps its old
        // entries.
        this.legendItems = new ArrayList();
        if (this.columns != null && this.columns.size() > 0)
        {
            for (int index = 0; index < this.columns.get(0).size(); ++index)
            {
                ChartBitmap tile = this.canvasView.getTile(index);
                ChartSeries item = this.columns.get(0)
                                                   .get(index);
                float spacing = 0.0F;
                // With a single item the spacing stays zero.
                if (this.columns.get(0).size() > 1)
                {
                    ChartBitmap neighbour;
                    // Spacing is measured to the next tile; the last tile, or one without a next
                    // tile, measures from the previous one.
                    if (index != this.columns.get(0).size() - 1 && (neighbour = this.canvasView.getTile(index + 1)) != null)
                    {
                        spacing = neighbour.getXPosition(true) - tile.getXPosition(index > 0);
                    }
                    else
                    {
                        neighbour = this.canvasView.getTile(index - 1);
                        if (neighbour != null)
                        {
                            spacing = tile.getXPosition(true) - neighbour.getXPosition(true);
                        }
                    }
                }

                // The half-edge flag is set only for the first and last bars, and only when the
                // canvas reports half edges.
                BarData barData = new BarData(tile.getXPosition(
                        index > 0), item.getDate(), spacing, this.canvasView.isHalfEdge() && (index == 0 || index == this.columns.get(0).size() - 1));
                this.legendItems.add(barData);
            }

        }
    }

    public void layout()
            throws ChartException
    {
        // Without a config there are no margins or renderers, so nothing is laid out.
        if (this.config == null)
        {
            return;
        }
        else
        {
            this.canvasView.layout(this.origin.x, this.origin.y,
                                     this.scrollOffset, this.viewHeight, this.config.autoScale,
                                     this.config.markerSize);
            // Example: scaleX 20, scaleY 30, minPadding 10 and height 50 give overflow 10; with
            // both margins positive it is halved to 5 and passed as zoom(-5).
            int overflow = this.config.scaleY + this.config.scaleX + this.minPadding -
                    this.viewHeight;
            if (overflow > 0)
            {
                if (this.config.scaleX > 0 && this.config.scaleY > 0)
                {
                    overflow = (int)Math.ceil((double)overflow / 2.0D);
                }

                this.config.zoom(-overflow);
            }

            // Items are rebuilt for every series on each layout.
            this.columns = new ArrayList();
            // Stays -1 when high equals low, which sends buildCandle to its middle-row case.
            double pixelsPerUnit = -1.0D;
            this.valueRange = this.computeValueRange(this.dataSeries);
            // With no finite value the ranges hold the sentinels, columns stays empty, no viewport
            // is computed, and the redraw and legend pass have nothing to work on.
            if (this.valueRange.high == Double.NEGATIVE_INFINITY || this.valueRange.open == Double.POSITIVE_INFINITY)
            {
                this.baseRange = new PointD(this.valueRange.high, pixelsPerUnit);
                this.priceRange = new PointD(this.valueRange.open, pixelsPerUnit);
                this.updateFrom(0);
                this.buildLegend();
                return;
            }

            int bottom = this.viewHeight - 1;
            // Shared when stacked with displayMode 1, or unstacked with displayMode 0.
            boolean sharedScale = this.stacked && this.displayMode == 1 || !this.stacked &&
                    this.displayMode == 0;
            if (this.valueRange.high != this.valueRange.open)
            {
                // Pixels per unit of the shared range; the plot spans bottom minus both margins.
                pixelsPerUnit = (double)(bottom - this.config.scaleX - this.config.scaleY) / (this.valueRange.high - this.valueRange.open);
            }

            // These two points are read by computeViewport, getPriceRange and fitsView.
            this.baseRange = new PointD(this.config.scaleX, this.valueRange.high);
            this.priceRange = new PointD(bottom - this.config.scaleY, this.valueRange.open);
            this.scaleInfos.clear();

            for (int seriesIndex = 0; seriesIndex < this.dataSeries.size(); ++seriesIndex)
            {
                SeriesSpec spec = this.dataSeries.get(seriesIndex);
                ArrayList<ChartSeries> items = new ArrayList();
                if (spec.points != null && spec.points.size() > 0)
                {
                    HitInfo scale;
                    (scale = new HitInfo()).index = bottom;
                    // A series gets its own scale only off the shared scale, with a positive width
                    // and a source.
                    if (!sharedScale && spec.getWidth() > 0.0F && spec.getSource() != null)
                    {
                        scale.minPrice = spec.getSource().getFixedMinValue();
                        scale.maxPrice = spec.getSource().getFixedMaxValue();
                        // When the source has no fixed bounds they are taken from the points: Low
                        // and High, or Volume for a volume marker.
                        if (scale.minPrice == Double.POSITIVE_INFINITY || scale.maxPrice == Double.NEGATIVE_INFINITY)
                        {
                            for (int pointIndex = 0; pointIndex < spec.points.size(); ++pointIndex)
                            {
                                if (!spec.points.get(pointIndex).empty)
                                {
                                    if (spec.getMarker() != PriceField.Volume)
                                    {
                                        scale.minPrice = Math.min(scale.minPrice,
                                                                  PriceField.priceOf(spec.points.get(pointIndex),
                                                                                     PriceField.Low));
                                        scale.maxPrice = Math.max(scale.maxPrice,
                                                                  PriceField.priceOf(spec.points.get(pointIndex),
                                                                                     PriceField.High));
                                    }
                                    else
                                    {
                                        scale.minPrice = Math.min(scale.minPrice,
                                                                  PriceField.priceOf(spec.points.get(pointIndex),
                                                                                     PriceField.Volume));
                                        scale.maxPrice = Math.max(scale.maxPrice,
                                                                  PriceField.priceOf(spec.points.get(pointIndex),
                                                                                     PriceField.Volume));
                                    }
                                }
                            }
                        }

                        // width is the share of the plot height the series spans. Example: 350 px,
                        // width 0.25 and volume 0 to 1000 give 0.0875 px per unit, so 1000 lands
                        // at row 282.5 before rounding.
                        scale.position = (bottom - this.config.scaleX - this.config.scaleY) *
                                spec.getWidth() / (scale.maxPrice - scale.minPrice);
                    }
                    else
                    {
                        // Shared series use the common range and pixelsPerUnit.
                        scale.minPrice = this.valueRange.open;
                        scale.maxPrice = this.valueRange.high;
                        scale.position = pixelsPerUnit;
                    }

                    // hitIndex ties the scale back to its series, since scaleInfos skips series
                    // without points.
                    scale.hitIndex = seriesIndex;

                    // Items are built in point order because buildItem links each one to the item
                    // before it.
                    for (int pointIndex = 0; pointIndex < spec.points.size(); ++pointIndex)
                    {
                        items.add(this.buildItem(seriesIndex, pointIndex, items, spec, -1,
                                                 scale));
                    }

                    // Only series with points add a scale.
                    this.scaleInfos.add(scale);
                }

                // Every series adds a column, possibly empty, so columns keeps series positions.
                this.columns.add(items);
            }

            // The viewport needs baseRange and priceRange, and must exist before tiles are drawn
            // with its baselines.
            this.computeViewport();
            this.updateFrom(0);
            this.buildLegend();
        }
    }

    public void clearSelection()
            throws ChartException
    {
        // The old index is kept so its tile can be redrawn after selectedIndex is reset.
        int previous = this.selectedIndex;
        if (this.selectedIndex >= 0)
        {
            this.selectedIndex = -1;
            // With selectedIndex now -1, the tile is cleared and redrawn by every series.
            this.selectIfValid(previous, false);
        }
    }

    public void clear()
    {
        // Releases the canvas and empties the lists; config, dataSeries and viewport are left as
        // they are.
        if (this.canvasView != null)
        {
            this.canvasView.release();
        }

        if (this.columns != null)
        {
            this.columns.clear();
        }

        if (this.scaleInfos != null)
        {
            this.scaleInfos.clear();
        }

        if (this.renderers != null)
        {
            this.renderers.clear();
        }

        if (this.legendItems != null)
        {
            this.legendItems.clear();
        }

    }

    public void draw(Canvas canvas)
    {
        // Drawing waits for a layout; before that nothing is drawn.
        if (this.hasLayout())
        {
            this.canvasView.draw(canvas);
        }
    }

    public int indexAt(float x)
    {
        if (!this.hasLayout())
        {
            return -1;
        }
        else if (this.columns.size() == 0)
        {
            return -1;
        }
        else
        {
            int found = -1;

            // Returns the last tile whose left edge is at or left of x. Example: tiles at 0, 20
            // and 40 and x 25 give index 1.
            for (int index = 0; index < this.canvasView.getTileCount(); ++index)
            {
                if (this.canvasView.getTile(index).getX() > x)
                {
                    break;
                }

                found = index;
            }

            // -1 for a point left of the first tile or past the first series' items.
            if (found < this.columns.get(0).size() && found >= 0)
            {
                return found;
            }
            else
            {
                return -1;
            }
        }
    }

    public RectF getBounds(int index)
    {
        if (!this.hasLayout())
        {
            return null;
        }
        else if (index < this.columns.get(0).size() && index >= 0)
        {
            ChartBitmap tile;
            // A missing tile yields null rather than a rectangle.
            if ((tile = this.canvasView.getTile(index)) == null)
            {
                return null;
            }
            else
            {
                float left;
                // The rectangle spans the tile's column over the full canvas height.
                return new RectF((left = tile.getX()), 0.0F, left + tile.getWidth(),
                                 this.canvasView.getHeight());
            }
        }
        else
        {
            return null;
        }
    }

    public Date getDate(int index)
    {
        if (this.hasLayout() && this.columns.size() != 0)
        {
            // Dates come from the first series' items; out-of-range indexes give null.
            return index < this.columns.get(0).size() && index >= 0 ? this.columns
                    .get(0).get(index).getDate() :
                   null;
        }
        else
        {
            return null;
        }
    }

    public ChartConfig getConfig()
    {
        return this.config;
    }

    public DataPoint getViewport()
    {
        return this.viewport;
    }

    public int getViewHeight()
    {
        return this.viewHeight;
    }

    public List getLabels()
    {
        return this.labels;
    }

    public List getLegendItems()
    {
        return this.legendItems;
    }

    public double getLastValue()
    {
        if (this.viewport == null)
        {
            return Double.NaN;
        }
        else
        {
            // Only the first series without a source is used, taking its last non-empty point.
            for (int series = 0; series < this.dataSeries.size(); ++series)
            {
                if (this.dataSeries.get(series).getSource() == null)
                {
                    for (int point = this.dataSeries.get(series).points.size() - 1; point >= 0; --point)
                    {
                        if (!this.dataSeries.get(series).points.get(point).empty)
                        {
                            return PriceField.priceOf(this.dataSeries.get(series).points.get(point),
                                                      this.renderers.get(series).getCloseField());
                        }
                    }
                    // The search stops after that series, so NaN follows when it has no non-empty
                    // point.
                    break;
                }
            }

            return Double.NaN;
        }
    }

    public ArrayList<ArrayList<LegendEntry>> getLegendRows(int index, Timeframe timeframe, boolean addHeader, Context context)
    {
        if (!this.hasLayout())
        {
            return null;
        }
        else if (index < this.columns.get(0).size() && index >= 0)
        {
            // One row list per legend line, gathered from each series with items.
            ArrayList<ArrayList<LegendEntry>> rows = new ArrayList();
            int scaleIndex = 0;

            for (int column = 0; column < this.columns.size(); ++column)
            {
                // Series without points have an empty column and no entry in scaleInfos.
                if (this.columns.get(column).isEmpty())
                {
                    continue;
                }

                ChartSeries item = this.columns.get(column).get(index);
                ArrayList<ArrayList<LegendEntry>> itemRows = item
                        .getSource()
                        .getLegendItems(item, this.config.gap);
                // A separate counter walks scaleInfos, because empty series were skipped above and
                // have no scale.
                HitInfo scale = this.scaleInfos.get(scaleIndex++);
                if (scale.hitIndex >= 0)
                {
                    boolean mainSeries = this.dataSeries.get(scale.hitIndex).getSource() == null;
                    // Series with a source add rows only when config.animated is set.
                    if (mainSeries || this.config.animated)
                    {
                        for (int row = 0; row < itemRows.size(); ++row)
                        {
                            boolean skipRow = false;

                            for (int entryIndex = 0; entryIndex < itemRows.get(row).size(); ++entryIndex)
                            {
                                LegendEntry entry;
                                // A price entry of a series with a source is renamed to the series
                                // label, or its row is dropped when there is no label.
                                if ((entry = itemRows.get(row).get(entryIndex)).getKey() == "legendPrice" && !mainSeries)
                                {
                                    if (this.dataSeries.get(scale.hitIndex).getLabel() == null)
                                    {
                                        skipRow = true;
                                    }
                                    else
                                    {
                                        LegendEntry.setKey(entry, this.dataSeries.get(scale.hitIndex).getLabel());
                                        if (!entry.isColorSet())
                                        {
                                            // The colour is set only when the entry has none yet.
                                            LegendEntry.setColor(entry, this.dataSeries.get(scale.hitIndex).getIndex());
                                        }
                                    }
                                }
                                else
                                {
                                    // Every other entry has its text applied from the context's
                                    // resources.
                                    LegendEntry.applyResourceText(entry, context);
                                }
                            }

                            if (!skipRow)
                            {
                                // Main-series rows are inserted at their row position, ahead of
                                // rows from series handled earlier; other rows are appended.
                                if (mainSeries)
                                {
                                    rows.add(row, itemRows.get(row));
                                }
                                else
                                {
                                    rows.add(itemRows.get(row));
                                }
                            }
                        }
                    }
                }
            }

            // Date rows are appended after the series rows, and only when some row was added.
            if (addHeader && rows.size() > 0)
            {
                if (this.dataSeries.get(0).points.get(index).referenceTime != null)
                {
                    // A reference time on the first series' point adds an extra date row before
                    // the bar date.
                    rows.add(new ArrayList(Arrays.asList(LegendEntry.createDateWithSuffix("", this.dataSeries.get(0).points.get(index).referenceTime, timeframe))));
                }

                rows.add(new ArrayList(Arrays.asList(LegendEntry.createDate("", this.getDate(index), timeframe))));
            }

            return rows;
        }
        else
        {
            return null;
        }
    }

    public PointD getPriceRange()
    {
        // null before a layout; afterwards the bottom row and the lowest value.
        return !this.hasLayout() ? null : this.priceRange;
    }

    public int getScrollOffset()
    {
        return this.scrollOffset;
    }

    public boolean hasLayout()
    {
        // Only layout sets viewport, and setData resets it to null.
        return this.viewport != null;
    }

    public void select(int index)
            throws ChartException
    {
        // The old selection is redrawn first, then the new index is set and only its tile is
        // redrawn.
        this.clearSelection();
        this.selectedIndex = index;
        this.selectIfValid(index, true);
    }

    // Checks whether the updated values still fit into the current value scale
    protected boolean fitsView(ArrayList<SeriesSpec> update)
    {
        if (!this.hasLayout())
        {
            return false;
        }
        else
        {
            // The update's own extremes, computed with the current renderers.
            PriceValues range = this.computeValueRange(update);
            double topValue = this.baseRange.y;
            double bottomValue = this.priceRange.y;
            boolean reachesLastBar = false;

            // The update reaches the last bar when any of its points has the time of the first
            // series' last point.
            for (int series = 0; series < update.size(); ++series)
            {
                for (int point = 0; point < update.get(series).points.size(); ++point)
                {
                    if (update.get(series).points.get(point)
                                .time
                                .compareTo(this.dataSeries.get(0).points
                                                   .get(this.dataSeries.get(0).points.size()
                                                                - 1).time) == 0)
                    {
                        reachesLastBar = true;
                        break;
                    }
                }
            }

            boolean fits = true;
            // A new high above the top fails when it needs more than one pixel beyond the top
            // margin scaleX.
            if (range.high > topValue)
            {
                // Example: top 110, 35 px per unit, scaleX 20: 110.5 gives -2.5 and fits, 111
                // gives 15 and fails.
                if ((range.high - topValue) * this.viewport.maxValue - (double)this.config.scaleX > 1.0D)
                {
                    fits = false;
                }
            }
            else if (reachesLastBar)
            {
                // The gap is measured from the higher of the new high and the range high excluding
                // last bars.
                double distance;
                if (range.high > this.valueRange.close)
                {
                    distance = topValue - range.high;
                }
                else
                {
                    distance = topValue - this.valueRange.close;
                }

                // Fails when that gap exceeds the top margin by more than one pixel, as the top
                // would then sit too far above the data.
                if (distance * this.viewport.maxValue - (double)this.config.scaleX > 1.0D)
                {
                    fits = false;
                }
            }

            // A new low below the bottom fails once it reaches within one pixel of the bottom
            // margin scaleY.
            if (fits && range.open < bottomValue)
            {
                // Example: bottom 100, 35 px per unit, scaleY 30: 99.5 gives -12.5 and fits, 99
                // gives 5 and fails.
                if ((bottomValue - range.open) * this.viewport.maxValue - (double)this.config.scaleY > -1.0D)
                {
                    return false;
                }
            }
            else if (fits && reachesLastBar)
            {
                // With the last bar updated, the lower of the new low and the low excluding last
                // bars is used; a gap above the bottom margin by more than one pixel fails.
                if ((range.open < this.valueRange.low ? (range.open - bottomValue) * this.viewport.maxValue : this.viewport.maxValue * (this.valueRange.low - bottomValue)) - (double)this.config.scaleY > 1.0D)
                {
                    return false;
                }
            }

            // Reached when the top checks passed, or the top failed and the bottom checks were
            // skipped.
            return fits;
        }
    }
}
