/*
 * Backs a list view of alerts, one row per alert showing its name, its bundle's symbol and an
 * active or inactive status, with a checkbox shown only in selection mode. Rows bound by getView
 * are remembered by position, so clearChecks and hasCheckedItem read or reset checkbox state
 * straight from those views instead of a separate model. Only rows bound since the last
 * setSelectionMode are seen, because changing the mode forgets them and invalidates the list so
 * rows are rebound.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AlertListAdapter extends BaseAdapter {
    private List alerts;
    private boolean selectionMode;
    /**
     * Row views by position as last bound; getView moves a recycled view away from its old
     * position.
     */
    private HashMap viewsByPosition;
    private LayoutInflater inflater;
    private Context context;

    public AlertListAdapter(Context context, List alerts) {
        this.viewsByPosition = new HashMap();
        this.alerts = alerts;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void clearChecks() {
        Iterator iterator = this.viewsByPosition.values().iterator();

        while(iterator.hasNext()) {
            View view = (View)iterator.next();
            if(view != null) {
                CheckBox checkBox = (CheckBox)view.findViewById(ViewIds.alertCheckBox);
                checkBox.setChecked(false);
            }
        }

    }

    public View getCachedView(int position) {
        return (View)this.viewsByPosition.get(position);
    }

    /**
     * True as soon as one remembered row is checked; rows not bound yet count as unchecked.
     */
    public boolean hasCheckedItem() {
        boolean checked = false;
        Iterator iterator = this.viewsByPosition.values().iterator();

        while(iterator.hasNext()) {
            View view = (View)iterator.next();
            if(view != null) {
                CheckBox checkBox = (CheckBox)view.findViewById(ViewIds.alertCheckBox);
                checked = checkBox.isChecked();
                if(checked) {
                    break;
                }
            }
        }

        return checked;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Observers aren't notified, remembered rows keep their old positions, and item ids, being
     * positions, shift for every later row.
     */
    public void removeAt(int position) {
        this.alerts.remove(position);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.viewsByPosition.clear();
        this.notifyDataSetInvalidated();
    }

    protected void cacheView(Integer position, View view) {
        this.viewsByPosition.put(position, view);
    }

    public int getCount() {
        int count;
        // A null list shows as empty.
        if(this.alerts != null) {
            count = this.alerts.size();
        } else {
            count = 0;
        }

        return count;
    }

    public Object getItem(int position) {
        return this.alerts.get(position);
    }

    public long getItemId(int position) {
        return (long)position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = this.inflater.inflate(LayoutRes.alertListItem, parent, false);
        }
        // A recycled view cached under another position is removed from there and unchecked, so a
        // check made on one alert doesn't appear on another row.
        if(convertView != this.viewsByPosition.get(Integer.valueOf(position)) && this.viewsByPosition.values().remove(convertView)) {
            ((CheckBox)convertView.findViewById(ViewIds.alertCheckBox)).setChecked(false);
        }
        this.cacheView(Integer.valueOf(position), convertView);

        // 0 is a fully transparent background.
        convertView.setBackgroundColor(0);
        IAlert alert = (IAlert)this.alerts.get(position);
        ((TextView)convertView.findViewById(ViewIds.alertName)).setText(alert.getName());
        ((TextView)convertView.findViewById(ViewIds.alertSymbol)).setText(alert.getBundle().getSymbol().getDisplayName());
        int visibility;
        if(this.selectionMode) {
            // 0 and 8 are View.VISIBLE and View.GONE, so outside selection mode the checkbox takes
            // no space.
            visibility = 0;
        } else {
            visibility = 8;
        }

        ((CheckBox)convertView.findViewById(ViewIds.alertCheckBox)).setVisibility(visibility);
        TextView statusView = (TextView)convertView.findViewById(ViewIds.alertStatus);
        if(alert.isActive()) {
            statusView.setText(StringIds.alertActive);
            // -16711936 is opaque green, 0xFF00FF00.
            statusView.setTextColor(-16711936);
        } else {
            statusView.setText(StringIds.alertInactive);
            statusView.setTextColor(this.context.getResources().getColor(ColorIds.inactiveText));
        }

        return convertView;
    }
}
