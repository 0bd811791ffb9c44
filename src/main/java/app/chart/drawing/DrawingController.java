/*
 * Manages a chart's user drawings: the finished drawings, the one active drawing, and square
 * handles on the active drawing's vertices, all rendered into one bitmap layer that the host
 * paints over the chart. Touch events are routed by the current tool. In Select mode a press picks
 * a handle or a drawing and later moves drag it; with a drawing tool, the snapped points go to the
 * active drawing. Points snap across to the nearest bar and up or down to nearby vertices of other
 * drawings. setSize must give a non-empty size before anything renders, and setChartData must
 * supply bars before snapping or handles work; JSON loaded before that is held until it does.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.chart.BarData;
import chart.render.BitmapLayer;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.ChartUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class DrawingController implements ToolListener {
	
	/**
	 * Side in dp of the square hit box centred on a touch; see hitRect.
	 */
	private final int HIT_AREA_DP = 60;
	/**
	 * Handle side in dp for drawings whose isDraggable is true; other drawings get HANDLE_SIZE.
	 * Both are chosen in buildHandles.
	 */
	private final int SELECT_HANDLE_SIZE = 10;
	private final int HANDLE_SIZE = 4;
	
	private Context context;
	
	private ArrayList drawings;
	/**
	 * HandleBox entries for the active drawing's vertices, rebuilt by buildHandles and emptied
	 * when the selection ends.
	 */
	private ArrayList handles;
	/**
	 * Extra ChartPoints that snapPoint checks for vertical snapping after the vertices of other
	 * drawings.
	 */
	private ArrayList snapCandidates;
	
	/**
	 * When a drawing is created or selected, it becomes the active drawing.
	 */
	private ChartDrawing activeDrawing;
	
	/**
	 * Currently selected vertex in Select mode. 
	 */
	private HandleBox selectedDrawing;
	
	/**
	 * Where the user started a drag in Select mode.
	 */
	private PointF dragStart;
	
	/**
	 * Chooses the touch behaviour: Select edits existing drawings, None means not drawing (see
	 * isDrawing), and any other value feeds the active drawing.
	 */
	private DrawingType toolType = DrawingType.None;
	
	/**
	 * Bitmap layer the drawings are rendered into.
	 */
	private BitmapLayer renderer;
	
	/**
	 * Color and line width given to newly created drawings; selecting a drawing in Select mode
	 * copies its values here.
	 */
	private int color = Color.RED;
	private int lineWidth = 1;
	
	/**
	 * When false, touch input and editing are ignored.
	 */
	private boolean enabled = true;
	
	private int width;
	private int height;
	
	/** True once the bitmap has been created for a non-empty size. */
	private boolean ready;
	
	/**
	 * Passed together with chartData to every attachToChart call.
	 */
	private RectF viewport;
	
	private ToolCallback listener;
	
	/**
	 * Bars, pivots and price scale of the chart the drawings are attached to.
	 */
	private ChartData chartData;
	
	/**
	 * Distance in dp within which points snap to vertices of other drawings.
	 */
	private int snapTolerance = 5;
	
	/**
	 * JSON received before chart data existed; setChartData loads it once and then clears it.
	 */
	private JSONArray pendingJson;

	public DrawingController(Context context) {
		this.context = context;
		
		drawings = new ArrayList();
		handles = new ArrayList();
		snapCandidates = new ArrayList();
	}
	
	/**
	 * Converts a ChartPoint into a tappable square box.
	 */
	private HandleBox createHandle(ChartPoint point, int color, float pixelSize, int handleSize) {
		// The box is size px square, centred on the vertex's screen x (from bars and pivots) and
		// screen y (from price scale and time step). Example: 10 dp at density 2 gives 20 px, so a
		// vertex at (200, 80) gets bounds (190, 70, 210, 90).
		float size = AppHelper.dpToPx(context, handleSize);
		
		float x = ChartPoint.interpolateValue(point, chartData.getBars(), chartData.getPivots());
		float left = x - size / 2;
		
		float y = ChartPoint.toScreenY(point, chartData.getPriceScale(), chartData.getTimeStep());
		float top = y - size / 2;
		
		RectF bounds = new RectF(left, top, left + size,  top + size);
		return new HandleBox(point, bounds, color, pixelSize, handleSize);
	}
	
	/**
	 * True when the date equals the bar's date, or falls after the previous bar's date and before
	 * this bar's. Example: with bars at times 1000 and 2000, a time of 1500 matches index 1 but
	 * not index 0. Index 0 matches only an exact time, and a time after the bar never matches.
	 */
	private boolean matchesDate(int barIndex, Date date3) {
		BarData bar = (BarData)chartData.getBars().get(barIndex);
		
		if (bar.getDate().getTime() == date3.getTime()) {
			return true;
		}
		
		if ((date3.getTime() < bar.getDate().getTime())) {
			if (barIndex == 0) {
				// Outside of chart range.
				return false;
			}
			
			if (((BarData)chartData.getBars().get(barIndex - 1)).getDate().getTime() < date3.getTime()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Every redraw through here also fires the listener's onCancel callback.
	 */
	protected void redrawAndNotify() {
		redraw();
		
		if (listener != null) {
			listener.onCancel();
		}
	}
	
	public void onTouchDown(MotionEvent event) {
		if (!enabled) {
			return;
		}
		
		PointF p = new PointF(event.getX(), event.getY());
		RectF hit = hitRect(p);
		
		// In Select mode a handle under the touch wins. Otherwise the first drawing in list order
		// whose shape meets the hit box becomes active, and a miss leaves nothing selected.
		if (toolType == DrawingType.Select) {
			boolean canceled = false;
			
			// Is the user starting to drag an existing vertex?
			this.selectedDrawing = null;
			
			// The first handle in list order whose box overlaps the hit box becomes the dragged
			// vertex.
			for (int j = 0; j < handles.size(); j++) {
				if (RectF.intersects(((HandleBox)handles.get(j)).getBounds(), hit)) {
					this.selectedDrawing = (HandleBox)handles.get(j);
					break;
				}
			}
			
			if (this.selectedDrawing == null) {
				// Is the user starting to drag an existing drawing?
				if (activeDrawing != null && activeDrawing.isSelected()) {
					// The previous selection is always dropped here, with any edit in progress
					// cancelled, even if the same drawing is hit again below.
					activeDrawing.setSelected(false);
					
					if (activeDrawing.isEditing()) {
						activeDrawing.cancelEdit();
					}
					
					canceled = true;
				}
				
				activeDrawing = null;
				
				for (int l = 0; l < this.drawings.size(); l++) {
					if (((ChartDrawing)drawings.get(l)).intersectsRect(hit)) {
						activeDrawing = (ChartDrawing)drawings.get(l);
						break;
					}
				}
				
				if (activeDrawing != null) {
					activeDrawing.setSelected(true);
					
					// Copying the selection's color and width means later setColor or setLineWidth
					// calls compare against the selected drawing.
					this.color = activeDrawing.getColor();
					this.lineWidth = activeDrawing.getSize();
					
					buildHandles(activeDrawing);
					canceled = true;
				}
				else {
					clearHandles();
				}
			}
			else {
				// A handle hit keeps the current active drawing, which owns the handles, and takes
				// only the handle's color.
				this.color = this.selectedDrawing.getColor();
			}
			
			// Stored already snapped, so onTouchMove computes its deltas between snapped points.
			this.dragStart = snapToChart(p);
			notifyDrawingChanged();
			
			if (canceled) {
				redrawAndNotify();
			}
			
			return;
		}
		
		// With a drawing tool, the snapped press goes to the active drawing's onDragEnd; onTouchUp
		// sends its point to onDragStart.
		if (activeDrawing != null) {
			activeDrawing.onDragEnd(snapToChart(p));
		}
		
		redrawAndNotify();
	}
	
	protected void releaseBitmap() {
		if (renderer != null) {
			renderer.recycle();
		}
		
		// While ready is false, redraw does nothing until createBitmap succeeds again.
		this.ready = false;
	}
	
	protected void redraw() {
		if (!ready) {
			return;
		}
		
		// Full repaint: erase to transparent, then draw the finished drawings, then the active
		// drawing, then the handles last so they sit on top.
		this.renderer.getBitmap().eraseColor(Color.TRANSPARENT);
		Canvas c = new Canvas(this.renderer.getBitmap());
		
		for (int i = 0; i < drawings.size(); i++) {
			((ChartDrawing)drawings.get(i)).draw(c);
		}
		
		if (activeDrawing != null) {
			activeDrawing.draw(c);
		}
		
		for (int k = 0; k < handles.size(); k++) {
			((HandleBox)handles.get(k)).draw(c);
		}
	}
	
	/**
	 * Sets the color for new drawings.
	 */
	public void setColor(int c) {
		this.color = c;
		
		// Only a color that differs from the active drawing's recolors the drawing and its
		// handles, redraws and calls notifySelected; otherwise only the default for new drawings
		// changes.
		if (activeDrawing != null && activeDrawing.getColor() != this.color) {
			// Update existing selected drawing.
			for (int j = 0; j < handles.size(); j++) {
				((HandleBox)handles.get(j)).setColor(this.color);
			}
			
			activeDrawing.setColor(this.color);
			redrawAndNotify();
			
			notifySelected();
		}
	}
	
	protected void changeTool(DrawingType tool) {
		this.toolType = tool;
		notifyToolChanged();
	}
	
	public void load(JSONArray json) throws JSONException {
		loadDrawings(json, true);
	}
	
	protected void loadDrawings(JSONArray json, boolean clear) throws JSONException {
		// clearAll does nothing while disabled, so loading into a disabled controller keeps the
		// existing drawings.
		if (clear) {
			clearAll();
		}
		if (json == null) {
			return;
		}
		
		// Is the chart ready yet?
		if (chartData == null) {
			// Save the drawings for later when the bars and prices are known.
			this.pendingJson = json;
			return;
		}
		
		for (int j = 0; j < json.length(); j++) {
			// Objects the factory turns into null are skipped without error.
			ChartDrawing d = DrawingFactory.create(context, json.getJSONObject(j));
			
			if (d != null) {
				// Attached before fromJson: FibonacciArcDrawing, for one, ignores setVertices
				// while it has no chart data.
				d.attachToChart(chartData, viewport);
				d.fromJson(json.getJSONObject(j));
				
				drawings.add(d);
			}
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setListener(ToolCallback listener) {
		this.listener = listener;
	}
	
	public void setChartData(ChartData chartData, RectF viewport) {
		boolean dataChanged = false;
		boolean redraw = false;
		
		// Chart data is compared only when both the old and the new value are present. After that,
		// viewport equality is checked when the viewport object differs.
		if (chartData != null && this.chartData != null) {
			dataChanged = !chartData.equals(this.chartData);
		}
		
		if (!dataChanged && viewport != this.viewport) {
			dataChanged = !viewport.equals(this.viewport);
		}
		
		this.chartData = chartData;
		this.viewport = viewport;
		
		// Assign queued up drawings from initial load to chart.
		if (this.pendingJson != null) {
			// Pending JSON is added without clearing existing drawings. A failure is printed and
			// the queue is dropped either way, so the load is attempted only once.
			try {
				// An empty pending array triggers no redraw.
				if (this.pendingJson.length() > 0) {
					loadDrawings(this.pendingJson, false);
					redraw = true;
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			
			this.pendingJson = null;
		}
		else {
			// With no pending JSON, the active drawing and every listed drawing are reattached to
			// the new data, and the handles are rebuilt at the new scale.
			if (activeDrawing != null) {
				activeDrawing.attachToChart(chartData, viewport);
				
				if (dataChanged) {
					// A real change of data or viewport ends the selection. Handles are emptied
					// directly, without the redraw and onCancel that clearHandles would fire.
					activeDrawing.setSelected(false);
					handles.clear();
				}
				
				redraw = true;
			}
			
			if (drawings.size() > 0) {
				for (int i = 0; i < drawings.size(); i++) {
					((ChartDrawing)drawings.get(i)).attachToChart(this.chartData, this.viewport);
				}
				
				redraw = true;
			}
			
			updateHandles();
		}
		
		if (redraw) {
			redraw();
		}
	}
	
	public void setLineWidth(int size) {
		this.lineWidth = size;
		
		// Same rule as setColor: only a width that differs from the active drawing's is applied to
		// it, and then handles are rebuilt and the listener is notified.
		if (activeDrawing != null && activeDrawing.getSize() != lineWidth) {
			activeDrawing.setSize(lineWidth);
			
			updateHandles();
			redrawAndNotify();
			
			notifySelected();
		}
	}
	
	protected void buildHandles(ChartDrawing d) {
		clearHandles();
		ArrayList vertices = d.getVertices();
		
		for (int j = 0; j < vertices.size(); j++) {
			// Each handle gets pixelSize 1; draggable drawings get 10 dp boxes and all others get
			// 4 dp boxes.
			HandleBox handle = createHandle((ChartPoint)vertices.get(j), d.getColor(), 1, d.isDraggable() ? SELECT_HANDLE_SIZE : HANDLE_SIZE);
			handles.add(handle);
		}
		
		// clearHandles above and this call each redraw and fire onCancel.
		redrawAndNotify();
	}
	
	protected void updateHandles() {
		for (int j = 0; j < handles.size(); j++) {
			HandleBox handle = (HandleBox)handles.get(j);
			// Each handle is rebuilt from its stored point and properties, so the boxes follow
			// vertex moves and scale changes; the list keeps its order and length.
			handles.set(j, createHandle(handle.getPoint(), handle.getColor(), handle.getStrokeWidth(), handle.getIndex()));
		}
	}
	
	@Override
	public void onToolUpdated(ChartDrawing drawing) {
		// Commits the drawing being created. Only an active drawing with at least one vertex joins
		// the list, and the drawing argument itself is not read.
		if (activeDrawing == null) {
			return;
		}
		
		if (activeDrawing.getVertices().size() > 0) {
			this.drawings.add(activeDrawing);
		}
		
		// Detached so the finished drawing stops reporting to this controller.
		activeDrawing.setListener(null);
		
		// createDrawing(Select) runs cancel, which clears activeDrawing, and leaves it null
		// because Select creates nothing. The saved reference is then restored, selected and given
		// handles.
		ChartDrawing newDrawing = activeDrawing;
		createDrawing(DrawingType.Select, null);
		
		changeTool(DrawingType.Select);
		
		activeDrawing = newDrawing;
		activeDrawing.setSelected(true);
		
		buildHandles(activeDrawing);
		notifySelected();
	}
	
	public void cancel() {
		if (!enabled) {
			return;
		}
		
		clearHandles();
		
		// Edits are cancelled only in Select mode. With a drawing tool, an unfinished drawing is
		// just dropped, and a committed drawing stays in drawings.
		if (toolType == DrawingType.Select && activeDrawing != null && activeDrawing.isEditing()) {
			activeDrawing.cancelEdit();
		}
		
		activeDrawing = null;
		redrawAndNotify();
	}
	
	public void clearAll() {
		if (!enabled) {
			return;
		}
		
		// The drawings are removed first; cancel then clears the active drawing and handles and
		// redraws.
		drawings.clear();
		cancel();
	}
	
	public boolean deleteSelected() {
		if (activeDrawing == null) {
			return false;
		}
		
		// An edit in progress is ended with endEdit(true) before the drawing is removed.
		if (activeDrawing.isEditing()) {
			activeDrawing.endEdit(true);
		}
		
		drawings.remove(activeDrawing);
		
		ChartDrawing d = activeDrawing;
		activeDrawing = null;
		
		clearHandles();
		// Switches the tool to the type that matches the deleted drawing's id.
		selectToolFor(d);
		
		redrawAndNotify();
		return true;
	}
	
	public void destroy() {
		releaseBitmap();
	}
	
	public void drawCursor(Canvas canvas, PointF offset) {
		// Paints the whole bitmap, from (0, 0) to the size set by setSize.
		this.drawOn(canvas, offset, new Rect(0, 0, width, height));
	}
	
	/**
	 * Draws the bitmap at the given offset.
	 */
	public void drawOn(Canvas canvas, PointF offset, Rect srcRect) {
		// Needs a renderer, which exists only after setSize with a positive size.
		renderer.draw(canvas, offset, srcRect);
	}
	
	/**
	 * Creates a new drawing of the given type and assigns it to this.activeDrawing.
	 */
	public void createDrawing(DrawingType t, HashMap params) {
		if (!enabled) {
			return;
		}
		
		// cancel runs first, so any unfinished drawing is discarded and the handles are cleared.
		cancel();
		
		// The tool is set even for types that create no drawing, such as Select, which leave
		// activeDrawing null.
		this.toolType = t;
		
		switch (t) {
			case FibonacciArc:
				this.activeDrawing = new FibonacciArcDrawing(context);
				break;
			case FibonacciFan:
				this.activeDrawing = new FibonacciFan(context);
				break;
			case FibonacciRetracements:
				this.activeDrawing = new FibonacciRetracement(context);
				break;
			case Line:
				this.activeDrawing = new TrendLine(context);
				break;
			case Text:
				this.activeDrawing = new TextLabel(context);
				break;
			case TrendLine:
				this.activeDrawing = new RayLine(context);
				break;
			case Channel:
				this.activeDrawing = new ParallelChannel(context);
				break;
			default:
				this.activeDrawing = null;
				break;
		}
		
		if (this.activeDrawing != null) {
			activeDrawing.setColor(color);
			activeDrawing.setSize(lineWidth);
			
			// Text labels take their initial text from params under AnnotationKind.Text, converted
			// with toString.
			if (t == DrawingType.Text && params != null && params.containsKey(AnnotationKind.Text)) {
				((TextLabel)activeDrawing).setText(params.get(AnnotationKind.Text).toString());
			}
			
			// Attached with the current chartData and viewport, which may still be null if
			// setChartData has not run.
			activeDrawing.attachToChart(chartData, viewport);
			activeDrawing.beginEdit();
			// Registering this controller sends the drawing's ToolListener callbacks, such as
			// onToolUpdated, here.
			activeDrawing.setListener(this);
			
			redrawAndNotify();
		}
	}
	
	public void stopDrawing() {
		if (!enabled) {
			return;
		}
		
		cancel();
		// None makes isDrawing return false.
		toolType = DrawingType.None;
	}
	
	protected PointF snapToChart(PointF point) {
		// No bar offset, and vertical snapping is on.
		return snapPoint(point, true, 0);
	}
	
	/**
	 * Finds the nearest bar and returns a PointF where x is that bar's x and y snaps
	 * to a nearby vertex of another drawing when snapVertical is set, both clamped to the bitmap.
	 */
	protected PointF snapPoint(PointF point, boolean snapVertical, float offset) {
		// An x of -1 marks that no bar has been chosen yet.
		int index = -1;
		float x = -1;
		
		// Scans the bars left to right, expecting x to increase. A point at or left of the first
		// bar takes that bar; otherwise the first pair with prev.x < point.x <= bar.x decides by
		// the midpoint. Example: with prev at 100 and bar at 120, a point at 111 is past 110 and
		// picks 120, while a point at 110 picks 100.
		for (int k = 0 ; k < chartData.getBars().size(); k++) {
			BarData bar = (BarData)chartData.getBars().get(k);
			
			if (k == 0) {
				if (point.x <= bar.getX()) {
					index = k;
					x = bar.getX();
					break;
				}
			}
			else {
				BarData prev = (BarData)chartData.getBars().get(k - 1);
				
				if (point.x < bar.getX() || ChartUtils.nearlyEqual(point.x, bar.getX())) {
					if (point.x > prev.getX()) {
						if (point.x > prev.getX() + (bar.getX() - prev.getX()) / 2) {
							index = k;
							x = bar.getX();
						}
						else {
							index = k - 1;
							x = prev.getX();
						}
						
						break;
					}
				}
			}
		}
		
		// Snap to right edge of the chart?
		if (x == -1) {
			// Points right of the last bar take the last bar. With no bars, the scan finds nothing
			// and get(-1) throws IndexOutOfBoundsException.
			index = chartData.getBars().size() - 1;
			x = ((BarData)chartData.getBars().get(index)).getX();
		}
		
		if (offset != 0) {
			// The offset shifts the chosen bar index, truncated to int, and the result is clamped
			// to the bar range. Example: index 3 with offset -5 gives -2, which is clamped to 0.
			index = (int)(index + offset);
			
			if (index < 0) {
				index = 0;
			}
			if (index >= chartData.getBars().size()) {
				index = chartData.getBars().size() - 1;
			}
			
			x = ((BarData)chartData.getBars().get(index)).getX();
		}
		
		float y = -1;
		
		if (snapVertical) {
			// snapTolerance in pixels; with 5 dp at density 2, a touch within 10 px of a vertex's
			// y snaps to it.
			float snapGridSize = AppHelper.dpToPx(context, snapTolerance);
			
			// Snap to the first vertex of another visible drawing at this bar that is near enough.
			for (int j = 0 ; j < drawings.size(); j++) {
				// The active drawing never snaps to itself. Hidden drawings, and vertices whose
				// time does not fall at the chosen bar (see matchesDate), are skipped.
				if (activeDrawing != drawings.get(j)) {
					ArrayList vertices = ((ChartDrawing)drawings.get(j)).getVertices();
					
					for (int i = 0; i < vertices.size(); i++) {
						if (((ChartDrawing)drawings.get(j)).isVisible() && matchesDate(index, ((ChartPoint)vertices.get(i)).getTime())) {
							if (Math.abs(point.y - ChartPoint.toScreenY((ChartPoint)vertices.get(i), chartData.getPriceScale(), chartData.getTimeStep())) <= snapGridSize) {
								y = ChartPoint.toScreenY((ChartPoint)vertices.get(i), chartData.getPriceScale(), chartData.getTimeStep());
								break;
							}
						}
					}
					
					if (y != -1) {
						break;
					}
				}
			}
			
			// snapCandidates are tried only when no drawing vertex matched, using the same bar and
			// distance tests.
			if (y == -1 && snapCandidates != null) {
				for (int j = 0; j < snapCandidates.size(); j++) {
					if (matchesDate(index, ((ChartPoint)snapCandidates.get(j)).getTime())) {
						if (Math.abs(point.y - ChartPoint.toScreenY((ChartPoint)snapCandidates.get(j), chartData.getPriceScale(), chartData.getTimeStep())) <= snapGridSize) {
							y = ChartPoint.toScreenY((ChartPoint)snapCandidates.get(j), chartData.getPriceScale(), chartData.getTimeStep());
							break;
						}
					}
				}
			}
		}
		
		// Without a snap, the touch y is kept.
		float snappedY = y == -1 ? point.y : y;
		
		// Clamp to the bitmap's bounds.
		return new PointF(Math.max(0, Math.min(this.width, x)), Math.max(0, Math.min(this.height, snappedY)));
	}
	
	/**
	 * Serialises only the drawings list, so a drawing still being created, and not yet committed
	 * by onToolUpdated, is not saved.
	 */
	public JSONArray toJson() throws JSONException {
		JSONArray result = new JSONArray();
		
		for (int j = 0; j < drawings.size(); j++) {
			result.put(((ChartDrawing)drawings.get(j)).toJson());
		}
		
		return result;
	}
	
	protected RectF hitRect(PointF p) {
		// Example: 60 dp at density 2 is 120 px, so a touch at (300, 200) gives (240, 140, 360,
		// 260).
		float touchSize = AppHelper.dpToPx(context, HIT_AREA_DP);
		float rectLeft = p.x - touchSize / 2;
		float rectTop = p.y - touchSize / 2;
		
		return new RectF(rectLeft, rectTop, rectLeft + touchSize, rectTop + touchSize);
	}
	
	protected void clearHandles() {
		handles.clear();
		redrawAndNotify();
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		
		// Each resize replaces the bitmap and repaints everything; a zero width or height leaves
		// ready false and nothing drawn.
		createBitmap();
		redraw();
	}
	
	protected void createBitmap() {
		releaseBitmap();
		
		if (width > 0 && height > 0) {
			this.renderer = new BitmapLayer(width, height);
			this.ready = true;
		}
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	public boolean isDrawing() {
		return this.toolType != DrawingType.None;
	}
	
	public void onTouchMove(MotionEvent event) {
		if (!enabled) {
			return;
		}
		
		PointF p = new PointF(event.getX(), event.getY());
		
		// With a drawing tool, each snapped move goes to the active drawing's onDrag.
		if (toolType != DrawingType.Select) {
			if (activeDrawing != null) {
				activeDrawing.onDrag(snapToChart(p));
				redrawAndNotify();
			}
		}
		else {
			// User is dragging a vertex or drawing.
			if (dragStart != null && activeDrawing != null) {
				// Both ends of the delta are snapped, so dx is always a difference between two bar
				// positions. Example: dragStart (100, 50) and a snapped point (120, 50) give dx 20
				// and dy 0.
				p = snapToChart(p);
				
				float dx = p.x - dragStart.x;
				float dy = p.y - dragStart.y;
				
				if (selectedDrawing != null) {
					// A grabbed handle moves only that vertex; otherwise the whole drawing shifts
					// through clampPoint.
					activeDrawing.moveVertex(selectedDrawing.getPoint(), dx, dy);
				}
				else {
					activeDrawing.clampPoint(dx, dy);
				}
				
				// Moving the base point makes each delta relative to the last move rather than to
				// the press.
				dragStart = p;
				
				updateHandles();
				
				redrawAndNotify();
				notifySelected();
			}
		}
	}
	
	public void onTouchUp(MotionEvent event) {
		if (!enabled) {
			return;
		}
		
		PointF p = new PointF(event.getX(), event.getY());
		
		if (toolType != DrawingType.Select) {
			if (activeDrawing != null) {
				activeDrawing.onDragStart(snapToChart(p));
				redrawAndNotify();
			}
		}
		
		// Cleared so Select mode ignores moves until the next press.
		dragStart = null;
	}
	
	protected void notifySelected() {
		if (listener != null) {
			// Reports activeDrawing through onToolRemoved; the value may be null.
			listener.onToolRemoved(activeDrawing);
		}
	}
	
	protected void notifyDrawingChanged() {
		if (listener != null) {
			// onToolAdded receives the current activeDrawing, which is null when a press selected
			// nothing.
			listener.onToolAdded(activeDrawing);
		}
	}
	
	protected void notifyToolChanged() {
		if (listener != null) {
			listener.onToolSelected(toolType);
		}
	}
	
	public void selectToolFor(ChartDrawing webDrawing) {
		clearHandles();
		
		// Ids 1 to 7 map to tools. Any other id leaves the tool unchanged, though the handles are
		// still cleared and the view redrawn.
		switch (webDrawing.getId()) {
			case 1:
				changeTool(DrawingType.Line);
				break;
			case 2:
				changeTool(DrawingType.FibonacciArc);
				break;
			case 3:
				changeTool(DrawingType.FibonacciFan);
				break;
			case 4:
				changeTool(DrawingType.FibonacciRetracements);
				break;
			case 5:
				changeTool(DrawingType.Text);
				break;
			case 6:
				changeTool(DrawingType.TrendLine);
				break;
			case 7:
				changeTool(DrawingType.Channel);
				break;
		}
		
		redrawAndNotify();
	}
}
