/*
 * Screen that lists the four chart themes with preview images, where each row's position doubles
 * as the theme id passed to ChartTheme. onCreate highlights the current theme. isItemCheckable
 * accepts a tap only for themes the settings allow and otherwise restores the previous row. The
 * chosen id is applied only when the user presses back. The add, edit and remove hooks return
 * false or -1, or do nothing.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvevex.ChartProCommon.ChartListActivity;
import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

import com.ralvevex.ChartProCommon.ChartApplication;

import java.util.ArrayList;
import java.util.List;
import core.ChartCore;

public class ChooseChartTheme extends ChartListActivity {
    private int selectedTheme;

    @Override
    protected boolean isItemCheckable(int position) {
        // Every tap returns true, and a disallowed position is undone by reselecting
        // selectedTheme. So selectedTheme only ever holds a permitted id or the one seeded in
        // onCreate.
        if (ChartCore.getSettings().isThemeAllowed(this, position))
            selectedTheme = position;
        else
            selectItem(selectedTheme);
        return true;
    }

    @Override
    protected int getItemActionsId() {
        return -1;
    }

    @Override
    protected int getMenuId() {
        return -1;
    }

    protected class ThemeAdapter extends ItemListAdapter {
        public ThemeAdapter(Context context, List items) {
            // Uses the theme row layout, whose itemImage view receives the preview in getView.
            super(context, LayoutRes.themeListItem, ViewIds.itemText, items);
        }
        /**
         * Adds a preview image by position. Cases 0-3 must follow the order of loadItems. Other
         * positions get no image set here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView iv = v.findViewById(ViewIds.itemImage);
            switch (position) {
                default:
                    break;
                case 0:
                    iv.setImageResource(ColorIds2.classicThemePreview);
                    break;

                case 1:
                    iv.setImageResource(ColorIds2.modernThemePreview);
                    break;

                case 2:
                    iv.setImageResource(ColorIds2.darkThemePreview);
                    break;

                case 3:
                    iv.setImageResource(ColorIds2.nightThemePreview);
                    break;
            }
            return v;
        }

    }

    @Override
    protected String getDialogTitle() {
        return null;
    }

    @Override
    protected ItemListAdapter createAdapter(List l) {
        return new ThemeAdapter(this, l);
    }

    @Override
    protected boolean canAddItem() {
        return false;
    }

    @Override
    protected List loadItems() {
        List<String> list = new ArrayList<String>();
        // The order must stay classic, modern, dark, night: each row's position is passed to
        // ChartTheme.setTheme as the theme id and also picks the preview in ThemeAdapter.
        list.add(getString(StringIds.chartThemeClassic));
        list.add(getString(StringIds.chartThemeModern));
        list.add(getString(StringIds.chartThemeDark));
        list.add(getString(StringIds.chartThemeNight));
        return list;
    }

    @Override
    protected int getDeleteMessageId() {
        return -1;
    }

    @Override
    protected void onItemAdded(String text) {
    }

    @Override
    protected String getScreenTitle() {
        return getString(StringIds.chooseChartThemeTitle);
    }

    @Override
    protected void onItemEdited(int index, String name) {
    }

    @Override
    protected void onItemRemoved(int index) {
    }

    @Override
    public void onBackPressed() {
        // Applying here rather than on each tap changes the theme once, on leaving. setTheme may
        // still fall back to classic if the trial gate is off.
        ChartTheme.setTheme(selectedTheme);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeded before enableSelectionMode and selectItem so that the row of the theme now in use starts
        // highlighted.
        selectedTheme = ChartTheme.getCurrentTheme().getThemeId();
        enableSelectionMode();
        selectItem(selectedTheme);
        setBackButtonVisible(true);
    }

}
