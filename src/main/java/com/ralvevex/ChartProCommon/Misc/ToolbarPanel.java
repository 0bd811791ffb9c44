/*
 * Sets up a custom action bar and manages collapsible panels, each opened and closed by its own
 * toggle button. The expanded and currentView fields are shared by every toggle, so at most one
 * panel is shown at a time. Opening a panel sends onEnd to the listener, closing sends onStart,
 * and pressing an item button closes the panel, then sends onProgress with the toggle id and item
 * id. One panel can be bound as the anchor and later reopened with restoreAnchor, and a left swipe
 * on an attached layout collapses the open panel.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ToolbarPanel
{
    private androidx.appcompat.app.AppCompatActivity activity;
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Tells whether currentView is shown; it is true only while a panel is open.
     */
    private boolean expanded;
    private View currentView;
    private ScrollCallback listener;
    /**
     * Holds bound panels in bind order; only the last entry is read, by bindAnchor.
     */
    private ArrayList panelViews;
    private View anchorView;

    public ToolbarPanel(androidx.appcompat.app.AppCompatActivity activity)
    {
        this.activity = activity;

        actionBar = activity.getSupportActionBar();

        if(null != actionBar)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(LayoutRes.actionBarCustom);
        }

        panelViews = new ArrayList();
    }

    /**
     * With A open, pressing B's toggle collapses A (onStart), flips expanded to true and shows B
     * (onEnd); pressing A's own toggle skips the collapse and flips expanded to false, hiding A.
     */
    private void togglePanel(View view)
    {
        // switching to another panel closes the open one first
        if(currentView != view)
        {
            collapse();
        }

        expanded = !expanded;

        showPanel(view);
    }

    private void showPanel(View view)
    {
        // currentView is set even when hiding, so it keeps the last panel touched.
        view.setVisibility(expanded ? View.VISIBLE : View.GONE);

        currentView = view;

        if(expanded)
        {
            onExpanded();
        }
        else
        {
            onCollapsed();
        }
    }

    /**
     * The panel and toggle ids must exist in the activity's layout. items must hold Integer ids,
     * because each is unboxed by the cast; ids not found inside the panel are skipped. Binding the
     * same ids again adds the panel twice and replaces the toggle's click listener.
     */
    public void bindPanel(int panelId, int toggleId, List items)
    {
        View panel = activity.findViewById(panelId);

        panelViews.add(panel);

        ImageButton toggleButton = activity.findViewById(toggleId);

        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                togglePanel(panel);
            }
        });

        for (int i = 0; i < items.size(); i++)
        {
            final int itemId = (int) items.get(i);
            Button itemButton = panel.findViewById(itemId);

            if(null != itemButton)
            {
                itemButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Collapsing first means the listener gets onStart before onProgress.
                        collapse();
                        onItemSelected(toggleId, itemId);
                    }
                });
            }
        }
    }

    public void collapse()
    {
        // Does nothing when no panel is open, so the listener is not sent onStart twice.
        if (expanded && null != currentView)
        {
            expanded = false;
            showPanel(currentView);
        }
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    protected void onCollapsed()
    {
        if (null != listener)
        {
            listener.onStart();
        }
    }

    protected void onItemSelected(int listId, int itemId)
    {
        if (null != listener)
        {
            listener.onProgress(listId, itemId);
        }
    }

    protected void onExpanded()
    {
        if (null != listener)
        {
            listener.onEnd();
        }

    }

    public void enableActionBar()
    {
        if(null == actionBar)
        {
            return;
        }

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeAsUpIndicator(ColorIds2.homeIndicator);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    public void attachTouchListener(int layoutId)
    {
        activity.findViewById(layoutId).setOnTouchListener(new SwipeTouchListener(activity, true)
        {
            @Override
            public void onSwipeLeft()
            {
                collapse();
            }
        });
    }

    /**
     * Only the first call binds; later calls return without binding anything.
     */
    public void bindAnchor(int panelId, List items)
    {
        if (null != anchorView)
        {
            return;
        }

        bindPanel(panelId, ViewIds.anchorToggle, items);
        // bindPanel appended the panel last, so the final list entry is the anchor.
        anchorView = (View) panelViews.get(panelViews.size() - 1);
    }

    public void setListener(ScrollCallback listener)
    {
        this.listener = listener;
    }

    public void setTitleRes(int resId)
    {
        Resources res = activity.getResources();
        String title = res.getString(resId);

        setTitle(title);
    }

    public void setTitle(CharSequence text)
    {
        // Requires the custom view set in the constructor to contain the title TextView.
        TextView textView = activity.findViewById(ViewIds.actionBarTitle);

        textView.setText(text);
    }

    public void setBackVisible(boolean visible)
    {
        if (null == actionBar)
        {
            return;
        }

        // Hiding turns off the home-as-up display and the logo flag, but does not revert the
        // show-home call made when showing.
        if (true == visible)
        {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        actionBar.setDisplayHomeAsUpEnabled(visible);

        actionBar.setDisplayUseLogoEnabled(!visible);
    }

    public void restoreAnchor()
    {
        if(null == anchorView)
        {
            return;
        }

        // Toggles rather than opens, so an anchor that is already open gets closed.
        togglePanel(anchorView);
    }
}
