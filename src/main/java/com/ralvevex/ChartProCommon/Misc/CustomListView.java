package com.ralvevex.ChartProCommon.Misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A listview that support drag and drop operations for its item list.
 */
public class CustomListView extends ListView {
  /**
   * Also the base for autoScrollStep in setupListeners.
   */
  private final int defaultStrokeWidth = 15;
  private final int animationDuration = 150;
  private final int edgeStrokeWidth = 15;
  private BitmapDrawable dragDrawable;
  private Rect originalBounds;
  /**
   * -1 until the first move event.
   */
  private int lastTouchY = -1;// last Y position when the user dragged
  private int dragOffset = 0; // accumulated offset from item swaps
  private Rect dragBounds; // current bounds of the drag drawable
  private boolean isDragging = false;
  // TRUE if auto scrolling request (by drag) is pending or FALSE otherwise.
  private boolean autoScrollPending = false;
  // auto scrolling step
  private int autoScrollStep = 0;
  // no item
  private final int noItem = -1;
  // item id for the item placed above dragged item.
  private long aboveItemId = noItem;
  // dragged item id.
  private long dragItemId = noItem;
  // item id for the item placed below dragged item.
  private long belowItemId = noItem;
  // no position
  private final int noPosition = -1;
  // default drag listener
  private DragEventListener dragListener;
  // TRUE if the drag source order changed after drag
  private boolean orderChanged;
  // the touch down point.
  private Point touchDownPoint;
  // registered single pointer id.
  private int pointerId = -1;
  // drop operation is pending until auto scroll finished (either by user action or list move)
  private boolean dropPending = false;
  // scroll state from on the last list scroll event
  private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
  // enable/disable drag operation
  private boolean dragEnabled = true;

  // interpolates between two rectangles by the given fraction.
  private static final TypeEvaluator RECT_EVALUATOR = new TypeEvaluator() {
    // Truncates toward zero: from 10 to 20 at fraction 0.25 gives 12 (12.5 cut).
    private int interpolateInt(int first, int second, float fraction) {
      return (int) (first + (fraction * (second - first)));
    }

    public Rect interpolateRect(float fraction, Rect startValue, Rect endValue) {
      Rect r = new Rect(interpolateInt(startValue.left, endValue.left, fraction),
              interpolateInt(startValue.top, endValue.top, fraction),
              interpolateInt(startValue.right, endValue.right, fraction),
              interpolateInt(startValue.bottom, endValue.bottom, fraction));

      return (r);
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
      return this.interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
    }
  };

  /**
   * Swaps the dragged item with its neighbor once it is dragged past that neighbor.
   */
  private void updateDragPosition() {
    // touchDownPoint.y is moved to the latest touch after every swap, so this delta only counts
    // movement since the last swap.
    int touchYDelta = lastTouchY - touchDownPoint.y; // use for swapping position with neighbor top item.
    // Example: original top 100, accumulated offset 60, delta 25 gives a drawable top of 185.
    int boundsTop = originalBounds.top + dragOffset + touchYDelta;
    boolean shouldBelow;
    boolean shouldAbove;
    View belowView = this.findViewByItemId(belowItemId);
    View dragView = this.findViewByItemId(dragItemId);
    View aboveView = this.findViewByItemId(aboveItemId);

    // A swap happens only once the drawable's top passes the neighbour's top.
    shouldBelow = belowView != null && boundsTop > belowView.getTop();
    shouldAbove = aboveView != null && boundsTop < aboveView.getTop();
    if (shouldBelow || shouldAbove) {
      final long switchViewId = shouldBelow ? belowItemId : aboveItemId;
      View switchView = shouldBelow ? belowView : aboveView;
      int originalDragPosition = this.getPositionForView(dragView);
      final int touchSwitchYDelta = touchYDelta;
      final ViewTreeObserver observer;
      int switchViewStartTop;

      if (switchView == null) {
        this.updateNeighborIds(dragItemId);
        return;
      }

      // The adapter must extend BaseAdapter and implement PairCallback; swapItems and the next
      // line cast to both.
      this.swapItems(originalDragPosition, this.getPositionForView(switchView));
      ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();

      // The delta up to this point is added to dragOffset in the pre-draw listener, so the
      // drawable stays under the finger.
      touchDownPoint.y = lastTouchY;
      switchViewStartTop = switchView.getTop();
      final int animatedItemStartTop = switchViewStartTop;

      dragView.setVisibility(VISIBLE);
      switchView.setVisibility(INVISIBLE);
      Log.d("Invisibility changed", " ");
      this.updateNeighborIds(dragItemId);
      observer = this.getViewTreeObserver();
      observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          // Removing itself makes the listener run once per swap.
          observer.removeOnPreDrawListener(this);

          View animatedView = CustomListView.this.findViewByItemId(switchViewId);

          // increase drag offset so that item position updated when swapped.
          CustomListView.this.dragOffset += touchSwitchYDelta;

          // The neighbour starts at its old top and slides to its new one. Old top 300 and new top
          // 220 give a start translation of +80, animated to 0 over 150 ms.
          int delta = animatedItemStartTop - animatedView.getTop();

          animatedView.setTranslationY(delta);
          ObjectAnimator
                  .ofFloat(animatedView, View.TRANSLATION_Y, 0.0F)
                  .setDuration(animationDuration)
                  .start();

          return (true);
        }
      });
    }
  }

  /**
   * Automatically scrolls the list if drag source touches upper/bottom edge.
   */
  private void autoScrollIfNeeded() {
    // Stays true while an edge scroll is in progress. onScrollIdle uses it to scroll again once
    // the list is idle.
    this.autoScrollPending = this.autoScrollTowards(dragBounds);
  }

  /**
   * Swaps the adapter data of the two given positions.
   */
  private void swapItems(int dragPosition, int pinPosition) {
    ((PairCallback) this.getAdapter()).onValuesChanged(dragPosition, pinPosition);
    // Reported to the listener through onDragEnded.
    this.orderChanged = true;
  }

  /**
   * Reset the internal state.
   */
  private void cancelDrag() {
    // Looked up before the ids are cleared below.
    View dragView = this.findViewByItemId(dragItemId);

    if (isDragging) {
      aboveItemId = noItem;
      dragItemId = noItem;
      belowItemId = noItem;
      dragView.setVisibility(VISIBLE);
      dragDrawable = null;
      this.invalidate();
      this.notifyDragEnded();
    }

    isDragging = false;
    autoScrollPending = false;
    pointerId = -1;
    touchDownPoint = null;
  }

  /**
   * Finish the drag operation.
   */
  private void finishDrag() {
    // Captured now because the animation end listener runs after the ids would otherwise be reset.
    final View dragView = this.findViewByItemId(dragItemId);

    if (isDragging || dropPending) {
      isDragging = false;
      dropPending = false;
      autoScrollPending = false;
      pointerId = -1;
      touchDownPoint = null;

      // The drop waits while the list still scrolls. dropPending makes onScrollIdle call
      // finishDrag again once the list is idle.
      if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        //waiting for the list to enter into SCROLL_STATE_IDLE state.
        dropPending = true;
        return; //waiting
      }
      this.notifyDragEnded();

      // Target is the row's current top at the original left, so the drawable settles onto its
      // slot.
      dragBounds.offsetTo(originalBounds.left, dragView.getTop());

      // Animates the drawable's bounds through setBounds. Each frame invalidates because
      // dispatchDraw paints the drawable.
      ObjectAnimator animator = ObjectAnimator.ofObject(dragDrawable, "bounds", RECT_EVALUATOR, dragBounds);

      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          invalidate();
        }
      });

      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          aboveItemId = noItem;
          dragItemId = noItem;
          belowItemId = noItem;
          dragView.setVisibility(VISIBLE);
          dragDrawable = null;
          // The list was disabled for the whole drop animation.
          setEnabled(true);
          invalidate();
        }

        @Override
        public void onAnimationStart(Animator animation) {
          // disable list view while animating.
          setEnabled(false);
        }
      });
      animator.start();

    } else {//not drag operation occurred
      // No drag started, so only the touch state is cleared.
      this.cancelDrag();
    }
  }

  private void updateNeighborIds(long dragItemId) {
    int dragPosition = this.getPositionForItemId(dragItemId);
    BaseAdapter adapter = (BaseAdapter) this.getAdapter();

    this.aboveItemId = adapter.getItemId(dragPosition - 1);
    this.belowItemId = adapter.getItemId(dragPosition + 1);
  }

  private BitmapDrawable createDragDrawable(View v) {
    int width = v.getWidth();
    int height = v.getHeight();
    int top = v.getTop();
    int left = v.getLeft();
    Bitmap bitmap = this.createOutlinedBitmap(v);
    BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);

    // originalBounds is the fixed reference for every later move; dragBounds is a separate copy
    // that moves.
    originalBounds = new Rect(left, top, left + width, top + height);
    dragBounds = new Rect(originalBounds);
    drawable.setBounds(dragBounds);

    return (drawable);
  }

  /**
   * Create view's bitmap.
   */
  private Bitmap createViewBitmap(View v) {
    // ARGB_8888 keeps transparent areas of the row.
    Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    v.draw(canvas);

    return (bitmap);
  }

  private Bitmap createOutlinedBitmap(View v) {
    Bitmap bitmap = this.createViewBitmap(v);
    Canvas canvas = new Canvas(bitmap);
    Rect outlineRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    Paint paint = new Paint();

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(defaultStrokeWidth);
    paint.setColor(Color.BLACK);
    canvas.drawBitmap(bitmap, 0, 0, null);
    // The stroke is centred on the bitmap's edge, so only about half of its 15 px falls inside.
    canvas.drawRect(outlineRect, paint);

    return (bitmap);
  }

  /**
   * Returns the selected view based on given item's id in the adapter.
   */
  public View findViewByItemId(long itemId) {
    // position of the first visible item.
    int firstVisibleItemPosition = this.getFirstVisiblePosition();
    BaseAdapter adapter = (BaseAdapter) this.getAdapter();

    for (int i = 0; i < this.getChildCount(); ++i) {
      View v = this.getChildAt(i);
      // Only attached children are searched, so items scrolled out of view give null.
      long id = adapter.getItemId(firstVisibleItemPosition + i);

      if (id == itemId)
        return (v);
    }

    return (null);
  }

  /**
   * Auto scroll through the listview towards its viewport borders.
   */
  public boolean autoScrollTowards(Rect dragBounds) {
    int currentScrollY = this.computeVerticalScrollOffset();
    int viewportHeight = this.getHeight();
    int visibleListHeight = this.computeVerticalScrollExtent();
    int listHeight = this.computeVerticalScrollRange();
    int dragTop = dragBounds.top;
    int dragHeight = dragBounds.height();

    // Scrolls up when the drawable reaches the top and content lies above. Scrolls down when its
    // bottom reaches the viewport bottom and content remains below.
    if (dragTop <= 0 && currentScrollY > 0) {
      //scroll up
      this.smoothScrollBy(-autoScrollStep, 0);
      return (true);
    } else if (dragTop + dragHeight >= viewportHeight && (currentScrollY + visibleListHeight < listHeight)) {
      // scroll down
      this.smoothScrollBy(autoScrollStep, 0);
      return (true);
    } else {
      return (false);
    }
  }

  class TouchDispatcher implements View.OnTouchListener {

    private ArrayList<View.OnTouchListener> listeners = new ArrayList<View.OnTouchListener>();

    public synchronized void addListener(View.OnTouchListener l) {
      // add each listener only once.
      if (!listeners.contains(l)) {
        this.listeners.add(l);
      }
    }

    @Override
    public synchronized boolean onTouch(View view, MotionEvent motionEvent) {
      // Results are OR-ed, and every listener runs even after one has consumed the event.
      boolean result = false;

      try {
        for (View.OnTouchListener l : this.listeners) {
          if (l != null) {
            result |= l.onTouch(view, motionEvent);
          }
        }
      } catch (Throwable e) {
        // An exception stops the remaining listeners for this event. The result gathered so far is
        // still returned.
        e.printStackTrace();
      }

      return (result);
    }
  }
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (dragDrawable != null) {
      // draw drag view on top of others
      dragDrawable.draw(canvas);
    }
  }

  private TouchDispatcher touchDispatcher;
  public CustomListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setupListeners();
  }
  /**
   * The step is the stroke width divided by density: 15 / 2.0 gives 7 px, so steps shrink on
   * denser screens.
   */
  protected void setupListeners() {
      this.setOnTouchListener(this.touchDispatcher = new TouchDispatcher());
      this.setOnItemLongClickListener(longClickListener);
      this.setOnScrollListener(this.scrollListener);
      // scale the step by the display density
      autoScrollStep = (int) (CustomListView.this.defaultStrokeWidth / this.getResources().getDisplayMetrics().density);
  }
  private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
      if (touchDownPoint != null && dragEnabled) {
        dragOffset = 0;
        // The row is found again from the touch-down point rather than the callback's position,
        // then turned into a child index.
        position = pointToPosition(CustomListView.this.touchDownPoint.x, CustomListView.this.touchDownPoint.y);
        position = position - getFirstVisiblePosition();
        view = getChildAt(position);
        dragItemId = getAdapter().getItemId(position + getFirstVisiblePosition());
        dragDrawable = createDragDrawable(view);
        // The row is hidden while the drawable is painted in its place.
        view.setVisibility(View.INVISIBLE); //will be visible when the cursor out of the list
        isDragging = true;
        updateNeighborIds(dragItemId); // determine the item id to switch with.
        orderChanged = false;
        notifyDragStarted();
      }
      // The long click is always consumed, even when no drag starts.
      return (true);
    }
  };
  private OnScrollListener scrollListener = new OnScrollListener() {
    private int firstVisibleItem;
    private int visibleItemCount;
    private int lastFirstVisibleItem = -1;
    private int lastVisibleItemCount = -1;
    private int currentScrollState;

    private void onScrollIdle() {
      if (visibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {
        if (isDragging && autoScrollPending) {
          autoScrollIfNeeded();
        } else if (dropPending) {
          // the list is idle, so begin the pending drop(finishDrag) operation.
          finishDrag();
        }
      }
    }

    public void onFirstItemChanged() {
      // the first visible item changed while dragging.
      if (firstVisibleItem != lastFirstVisibleItem) {
        if (isDragging && dragItemId != noItem) {
          // update the bounds so that original bounds & neighbor info recalculated.
          updateNeighborIds(dragItemId);
          updateDragPosition();
        }
      }
    }

    public void onCountChanged() {
      if (firstVisibleItem + visibleItemCount !=
              lastFirstVisibleItem + lastVisibleItemCount) {
        // the last visible item changed while dragging.
        if (isDragging && dragItemId != noItem) {
          updateNeighborIds(dragItemId);
          updateDragPosition();
        }
      }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
      firstVisibleItem = i;
      visibleItemCount = i1;
      // The first callback copies the current values into the saved ones, so no change is seen on
      // it.
      lastFirstVisibleItem = lastFirstVisibleItem == -1 ? i : lastFirstVisibleItem;
      lastVisibleItemCount = lastVisibleItemCount == -1 ? i1 : lastVisibleItemCount;

      // first visible item changed
      this.onFirstItemChanged();

      // last visible item changed
      this.onCountChanged();

      // save current positions.
      lastFirstVisibleItem = firstVisibleItem;
      lastVisibleItemCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
      currentScrollState = i;
      // Mirrored into the outer field that finishDrag checks.
      scrollState = i;
      this.onScrollIdle();
    }

  };
  protected synchronized void notifyDragEnded() {
    if (this.dragListener != null)
      this.dragListener.onDragEnded(orderChanged);
  }

  protected synchronized void notifyDragStarted() {
    if (this.dragListener != null)
      this.dragListener.onDragStarted();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // ACTION_MASK strips the pointer index bits.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // remember the initial touch position.
        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
        pointerId = event.getPointerId(0);
        break;
      case MotionEvent.ACTION_MOVE:
        // pointerId is -1 before a down event and after a drag ends or is cancelled, so those
        // moves are ignored.
        if (pointerId != -1) {
          int index = event.findPointerIndex(pointerId); //pointer index for the registered drag touch
          int touchY = (int) (event.getY(index));

          this.lastTouchY = touchY;
          // relative Y touch (delta)
          touchY = lastTouchY - touchDownPoint.y;
          if (this.isDragging) {
            // move the drag drawable.
            this.dragBounds.offsetTo(originalBounds.left, originalBounds.top + touchY + dragOffset);
            dragDrawable.setBounds(this.dragBounds);
            this.invalidate();
            this.updateDragPosition();
            // reset the auto scroll request before checking the edges again.
            this.autoScrollPending = false;
            this.autoScrollIfNeeded(); // allow scroll for only draggable items 
            // Skipping super.onTouchEvent stops the list from scrolling itself while dragging.
            return false; // disable scroll
          }
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Pulls the pointer index out of the action bits.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int outPointerId = event.getPointerId(pointerIndex);

        // the registered pointer went up
        if (outPointerId == pointerId)
          this.finishDrag();
        break;
      case MotionEvent.ACTION_UP:
        // finish the drag operation.
        this.finishDrag();
        break;
      case MotionEvent.ACTION_CANCEL:
        this.cancelDrag();
        break;
    }
    // Down, up and other events still reach ListView, so clicks and long clicks keep working.
    return (super.onTouchEvent(event));
  }

  public void setDragSupported(boolean value) {
    this.dragEnabled = value;
  }

  public synchronized void setOnDragEventListener(CustomListView.DragEventListener listener) {
    this.dragListener = listener;
  }

  public void addTouchListener(View.OnTouchListener l) {
    this.touchDispatcher.addListener(l);
  }

  public void resetDrag() {
    this.cancelDrag();
  }

  public int getPositionForItemId(long id) {
    View v = this.findViewByItemId(id);

    // noPosition (-1) when the item has no visible row.
    return (v == null ? noPosition : this.getPositionForView(v));
  }

  public interface DragEventListener {
    void onDragEnded(boolean orderChanged);

    void onDragStarted();
  }
}
