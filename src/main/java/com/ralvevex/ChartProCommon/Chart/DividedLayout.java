/*
 * Stacks chart panes vertically and lets the user drag a handle between two panes to change their
 * heights. An inner SectionLayout holds the panes at even child indices, with a GradientBarView
 * separator bar between each pair. The outer RelativeLayout keeps one ImageView handle per
 * separator floating over it, plus a single dragHandle bar that is shown only during a drag. Each
 * measure of SectionLayout calls updateDividerPositions to move the handles over the separators. A
 * finished drag calls resizeSections, then posts a reposition and notifies the
 * DividerChangeListener; pane heights can also be read and restored as fractions of the total.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

import java.util.ArrayList;

public class DividedLayout extends RelativeLayout {
    private SectionLayout sectionContainer;
    private ArrayList dividers = new ArrayList();
    private GradientBarView dragHandle;
    /**
     * Holds the raw screen Y at ACTION_DOWN, while startMargin holds the handle's top margin at
     * that moment; every move adds the raw Y delta to startMargin.
     */
    private float touchStartY;
    private int startMargin;
    /**
     * Separator bar under the handle being dragged. It is non-null only between a successful
     * ACTION_DOWN and the next ACTION_UP, and resizeSections does nothing while it is null.
     */
    private GradientBarView targetSection;
    private ImageView draggedDivider;
    public interface DividerChangeListener {
        void onDividerChanged();
    }

    private DividerChangeListener changeListener;

    public DividedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArrayList<Float> getChildPercentageHeights() {
        return sectionContainer.getChildPercentageHeights();
    }

    public int getViewCount() {
        return sectionContainer.getViewCount();
    }

    public ArrayList<View> getViews() {
        return sectionContainer.getViews();
    }

    /**
     * The first pane gets no handle and every later pane adds one, so there is one handle per
     * separator bar that SectionLayout.addView inserts.
     */
    public void addSection(View view) {
        sectionContainer.addView(view);
        if (sectionContainer.getViewCount() > 1) {
            LayoutParams divLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final ImageView divider = new ImageView(getContext());
            divider.setLayoutParams(divLayout);
            divider.setBackgroundResource(ColorIds2.dividerHandle);
            divider.setClickable(true);
            divider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            draggedDivider = divider;
                            if (draggedDivider != null) {
                                // Looks up the handle's left edge and vertical centre in
                                // SectionLayout. Only a GradientBarView hit starts a drag;
                                // otherwise draggedDivider is cleared, and the move and up cases
                                // do nothing while targetSection is null.
                                View sec = sectionContainer.findChildAt(draggedDivider.getLeft(), draggedDivider.getTop() + draggedDivider.getHeight() / 2);
                                if (sec instanceof GradientBarView) {
                                    targetSection = (GradientBarView) sec;
                                    touchStartY = event.getRawY();
                                    startMargin = ((LayoutParams) draggedDivider.getLayoutParams()).topMargin;
                                    dragHandle.setVisibility(View.VISIBLE);
                                    alignDragHandle();
                                } else
                                    draggedDivider = null;
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            if (targetSection != null) {
                                LayoutParams divLayout = (LayoutParams) draggedDivider.getLayoutParams();
                                // The final margin is computed as in ACTION_MOVE, and its pixel
                                // delta from startMargin is what resizeSections clamps and
                                // applies.
                                divLayout.topMargin = startMargin + (int) (event.getRawY() - touchStartY);
                                draggedDivider.setLayoutParams(divLayout);
                                sectionContainer.resizeSections(targetSection, divLayout.topMargin - startMargin);
                                draggedDivider = null;
                                targetSection = null;
                                dragHandle.setVisibility(View.GONE);
                                // Posted so the handle is repositioned after the new pane heights
                                // are laid out. draggedDivider is already null, so
                                // updateDividerPositions will not skip.
                                DividedLayout.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDividerPositions();
                                        notifyDividerChanged();
                                    }
                                });
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (targetSection != null) {
                                LayoutParams divLayout = (LayoutParams) draggedDivider.getLayoutParams();
                                // For example, startMargin 386, a touch down at raw Y 500 and a
                                // current raw Y of 540 give a top margin of 426. Only the handle
                                // moves until the finger lifts.
                                divLayout.topMargin = startMargin + (int) (event.getRawY() - touchStartY);
                                draggedDivider.setLayoutParams(divLayout);
                                alignDragHandle();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            addView(divider);
            dividers.add(divider);
        }
    }

    /**
     * Centres dragHandle on the handle's vertical midpoint: a margin of 386, a handle height of 20
     * and a bar height of 8 give 386 + 10 - 4 = 392.
     */
    private void alignDragHandle() {
        LayoutParams params = (LayoutParams) draggedDivider.getLayoutParams();
        LayoutParams hParams = (LayoutParams) dragHandle.getLayoutParams();
        hParams.topMargin = params.topMargin + draggedDivider.getHeight() / 2 - dragHandle.getHeight() / 2;
        dragHandle.setLayoutParams(hParams);
    }

    /**
     * Drops the first handle in the list, not the one next to the removed pane. Because
     * updateDividerPositions places handles by list index, the remaining handles are moved onto
     * the remaining separators.
     */
    public void removeSection(View view) {
        sectionContainer.removeView(view);
        if (dividers.size() > 0) {
            ImageView div = (ImageView) dividers.get(0);
            removeView(div);
            dividers.remove(0);
        }
    }

    /**
     * Skipped during a drag, so a layout pass caused by the moving handle does not snap it back.
     * Handle i - 1 is centred horizontally on pane i, with its centre set gapPx above that pane's
     * top, over the separator bar. A pane top of 400 and a handle height of 20 give a top margin
     * of 400 - 4 - 10 = 386.
     */
    public void updateDividerPositions() {
        if (draggedDivider != null)
            return;
        final int gapPx = 4;
        ArrayList<View> views = sectionContainer.getViews();
        for (int i = 1; i < views.size(); i++) {
            ImageView div = (ImageView) dividers.get(i - 1);
            Rect rect = new Rect();
            views.get(i).getHitRect(rect);
            int w = rect.width();
            int left = w / 2 - div.getWidth() / 2;
            int top = rect.top - gapPx - div.getHeight() / 2;
            LayoutParams params = (LayoutParams) div.getLayoutParams();
            params.setMargins(left, top, 0, 0);
            div.setLayoutParams(params);
        }
    }

    /**
     * sectionContainer is added first, so dragHandle and the handles that addSection adds later
     * draw above it.
     */
    protected void initViews() {
        sectionContainer = new SectionLayout(getContext());
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sectionContainer.setLayoutParams(layout);
        addView(sectionContainer);
        dragHandle = new GradientBarView(getContext());
        LayoutParams layout2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dragHandle.setLayoutParams(layout2);
        dragHandle.setVisibility(View.GONE);
        addView(dragHandle);
    }

    protected void notifyDividerChanged() {
        if (changeListener != null)
            changeListener.onDividerChanged();
    }

    public void setChildPercentageHeights(ArrayList<Float> percentages) {
        sectionContainer.setChildPercentageHeights(percentages);
    }

    public void setOnDividerChangeListener(DividerChangeListener listener) {
        changeListener = listener;
    }

    public class SectionLayout extends LinearLayout {
        /**
         * A 60 dp floor per pane, converted to pixels in setupLayout and used both as each pane's
         * minimum height and as the clamp in resizeSections.
         */
        private final int minHeightDp = 60;
        private int minHeightPx;

        public SectionLayout(Context context) {
            super(context);
            setupLayout();
        }

        /**
         * Hit test in this layout's coordinates with half-open bounds, so a point on a shared edge
         * belongs to the lower child.
         */
        protected View findChildAt(float x, float y) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && y >= child.getTop() && x < child.getRight() && y < child.getBottom()) return child;
            }
            return null;
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            if (getChildCount() > 0) {
                GradientBarView grad = new GradientBarView(getContext());
                ViewGroup.LayoutParams param1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                super.addView(grad, -1, param1);
            }
            child.setMinimumHeight(minHeightPx);
            super.addView(child, -1, params);
        }

        protected int findChildIndex(View child) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == child) return i;
            }
            return -1;
        }

        protected void setupLayout() {
            setOrientation(VERTICAL);
            minHeightPx = AppHelper.dpToPx(getContext(), minHeightDp);
        }

        /**
         * Every pane is first pinned to its current pixel height with fresh params that drop the
         * weights, so only the panes above and below the separator change. deltaY is clamped so
         * neither pane drops below minHeightPx. With top 300, bottom 200 and a minimum of 150, a
         * delta of 80 becomes 50, giving 350 and 150; a delta of -200 becomes -150, giving 150 and
         * 350.
         */
        protected void resizeSections(GradientBarView divider, int deltaY) {
            if (targetSection == null)
                return;
            int divIndex = findChildIndex(divider);
            View top = getChildAt(divIndex - 1);
            View bottom = getChildAt(divIndex + 1);
            ArrayList<View> views = getViews();

            for(int i = 0; i < views.size(); i++) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, views.get(i).getHeight());
                views.get(i).setLayoutParams(params);
            }

            LayoutParams topParams = (LayoutParams) top.getLayoutParams();
            if (deltaY < 0) {
                if (top.getHeight() + deltaY < minHeightPx)
                    deltaY = -(top.getHeight() - minHeightPx);
                topParams.height = Math.max(minHeightPx, top.getHeight() + deltaY);
            }
            else {
                if (bottom.getHeight() - deltaY < minHeightPx)
                    deltaY = bottom.getHeight() - minHeightPx;
                topParams.height = top.getHeight() + deltaY;
            }
            top.setLayoutParams(topParams);

            LayoutParams bottomParams = (LayoutParams) bottom.getLayoutParams();
            bottomParams.height = bottom.getHeight() - deltaY;
            bottom.setLayoutParams(bottomParams);
        }

        public ArrayList<Float> getChildPercentageHeights() {
            // Returns fractions of the summed pane heights, so 300 and 100 give 0.75 and 0.25.
            // Before layout every height is 0 and each fraction is NaN.
            ArrayList<View> views = getViews();
            ArrayList<Float> percentages = new ArrayList<>();
            int sum = 0;
            for(int i = 0; i < views.size(); i++)
                sum += views.get(i).getHeight();
            for(int i = 0; i < views.size(); i++)
                percentages.add((float)views.get(i).getHeight() / (float)sum);
            return percentages;
        }

        public int getViewCount() {
            // With panes and separators alternating, 2n - 1 children hold n panes: 5 children give
            // ceil(2.5) = 3. Zero children and one child both report 1.
            final int requiredViewCount = 2;
            if (getChildCount() <= 1)
                return 1;

            float factor = (float)getChildCount() / requiredViewCount;
            return (int)Math.ceil(factor);
        }

        public ArrayList<View> getViews() {
            ArrayList<View> views = new ArrayList<>();
            // sections sit at even indices, separator bars at odd ones
            for(int i = 0; i < getChildCount(); i++) {
                if (i % 2 == 0)
                    views.add(getChildAt(i));
            }
            return views;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            DividedLayout container = (DividedLayout)getParent();
            container.updateDividerPositions();
        }

        @Override
        public void removeView(View view) {
            // Removing a section also removes the separator directly above it, or the one below it
            // for the first section. Removing a separator bar itself skips this.
            if (!(view instanceof GradientBarView) && getChildCount() > 1) {
                int index = findChildIndex(view);
                if (index > 0)
                    removeViewAt(index - 1);
                else if (index == 0)
                    removeViewAt(1);
            }
            super.removeView(view);
        }

        /**
         * Ignored unless there is exactly one fraction per pane. Heights are set to 0 so
         * LinearLayout shares the space by weight, and weights under GeometryUtils.EPSILON are
         * raised to 0.1.
         */
        public void setChildPercentageHeights(ArrayList<Float> percentages) {
            ArrayList<View> views;

            if (percentages == null || percentages.size() != getViewCount())
                return;

            views = getViews();
            for(int i=0; i < views.size(); i++) {
                final float minWeight = 0.1f;
                LayoutParams params = (LayoutParams)views.get(i).getLayoutParams();
                params.weight = percentages.get(i);
                if (params.weight < GeometryUtils.EPSILON)
                    params.weight = minWeight;
                params.height = 0;
                views.get(i).setLayoutParams(params);
            }
        }
    }
}
