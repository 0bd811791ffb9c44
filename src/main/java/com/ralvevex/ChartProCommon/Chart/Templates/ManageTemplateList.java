/*
 * Lists the saved chart templates by name and lets the user pick, add, rename, remove or apply one
 * for the chart settings passed in the "settings" extra. onCreate stores those settings and
 * preselects a row. Selection taps, removals and reloads keep editedItem.selectedTemplateIndex in
 * step with the list rows, and onBackPressed hands that index back to the caller. All template
 * data lives in ChartTemplateStore, whose default index TemplateAdapter reads to mark the default
 * row with an icon.
 */
package com.ralvevex.ChartProCommon.Chart.Templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.ArrayResources;
import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Chart.FinancialChart;
import com.ralvevex.ChartProCommon.ChartListActivity;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

import chart.ChartTemplateStore;

/**
 * Manage template activity.
 */
public class ManageTemplateList extends ChartListActivity {
  /**
   * Chart settings from the "settings" extra. isItemCheckable, onItemActionChosen and
   * onBackPressed read it directly, so they expect onCreate to have received a value.
   */
  private ChartSettingsItem editedItem = null;

  /**
   * Makes the template at this row the store's default, then reloads so the default icon and the
   * selection are redrawn; store errors are only printed.
   */
  private void applyTemplateIndex(int which) {
    try {
      ChartTemplateStore.setDefaultTemplateIndex(which);
      this.reloadItems();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected boolean isItemCheckable(int position) {
    // Tapping a new row selects it for the edited chart, and tapping the selected row again clears
    // it to -1 and clears the list selection. The method always answers false, so its only effect
    // is this toggle.
    if (position != editedItem.selectedTemplateIndex)
      editedItem.selectedTemplateIndex = position;
    else {
      editedItem.selectedTemplateIndex = -1;
      selectItem(-1);
    }

    return false;
  }

  @Override
  protected ItemListAdapter createAdapter(List itemList) {
    return new TemplateAdapter(this, itemList);
  }

  @Override
  protected String getScreenTitle() {
    return getResources().getString(StringIds.templatesTitle);
  }

  @Override
  protected int getDeleteMessageId() {
    return StringIds.templatesEmptyText;
  }

  @Override
  protected int getItemActionsId() {
    return ArrayResources.templateList;
  }

  @Override
  protected List loadItems() {
    // Only the names are collected, in store order, so row positions equal template indices. If
    // reading the store fails, the names gathered so far, possibly none, are returned.
    List<String> names = new ArrayList<String>();

    try {
      List<ChartSettingsItem> templates = ChartTemplateStore.getTemplates();

      for (ChartSettingsItem t : templates)
        names.add(t.name);

    } catch (Throwable e) {
      e.printStackTrace();
    }

    return (names);
  }

  @Override
  protected String getDialogTitle() {
    return getResources().getString(StringIds.templatesEmptyMessage);
  }

  @Override
  protected void onItemActionChosen(int which, int selectedAction) {
    // Action 1 makes the chosen template the default, action 2 also pushes it onto every cached
    // chart, and any other value goes to the base class.
    switch (selectedAction) {
      case 1:
        this.applyTemplateIndex(which);
        break;
      case 2:
        // apply this template to all cache charts
        List<String> symbolList = FinancialChart.loadCacheSymbols(WorkspaceManager.getInstance().getWorkspace());
        ChartSettingsItem settings;

        for (String symbol : symbolList) {
          settings = FinancialChart.getSettings(symbol);

          // skip the edited symbol itself
          if (settings.symbol == null || editedItem.symbol == null || settings.symbol.compareTo(editedItem.symbol) != 0) {
            settings.selectedTemplateIndex = which;
            settings.isTemporary = true;
          }
        }

        // save all settings
        FinancialChart.saveSettingsCache();

        // apply to the edited symbol
        editedItem.selectedTemplateIndex = which;
        this.applyTemplateIndex(which);

        break;
      default:
        super.onItemActionChosen(which, selectedAction);
    }
  }

  @Override
  protected void onItemAdded(String text) {
    // The new template is the current chart settings stored under the entered name; without edited
    // settings nothing is added.
    if (editedItem != null) {
      try {
        editedItem.name = text;
        ChartTemplateStore.addTemplate(editedItem, -1);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onItemRemoved(int position) {
    try {
      ChartTemplateStore.removeTemplate(position);

      if (editedItem != null) {
        // Keeps the edited chart's index on the same template. With selection 3, removing row 3
        // gives -1, removing row 1 gives 2, and removing row 5 leaves 3.
        if (position == editedItem.selectedTemplateIndex)
          editedItem.selectedTemplateIndex = -1;
        else if (position < editedItem.selectedTemplateIndex)
          editedItem.selectedTemplateIndex--;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    // The list is reloaded even when removal failed, so it shows whatever the store now holds.
    this.reloadItems();
  }

  @Override
  protected void onItemEdited(int position, String text) {
    try {
      List<ChartSettingsItem> items = ChartTemplateStore.getTemplates();
      // A position past the end of the store list leaves everything unchanged.
      ChartSettingsItem item = position < items.size() ? items.get(position) : null;

      if (item != null) {
        item.name = text;
        ChartTemplateStore.setTemplate(item, position);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected boolean canAddItem() {
    try {
      List<ChartSettingsItem> templates = ChartTemplateStore.getTemplates();

      // At most 50 templates are allowed: with 50 stored, the message gets #number# replaced by
      // 50, is shown as a toast, and adding is refused. If reading the store fails, adding is
      // allowed.
      if (templates.size() >= 50) {
        String errText = this.getString(StringIds.maxTemplatesReached);

        errText = errText.replace("#number#", Integer.toString(50));
        AppHelper.showToastMessage(errText, Toast.LENGTH_LONG, Gravity.BOTTOM);
        return false;
      }

    } catch (Throwable e) {
      e.printStackTrace();
    }

    return true;
  }

  @Override
  public void onBackPressed() {
    Intent result = new Intent();

    // The caller gets the chosen template index, or -1 for none, under "selectedTemplateIndex",
    // always with RESULT_OK.
    result.putExtra("selectedTemplateIndex", this.editedItem.selectedTemplateIndex);
    this.setResult(Activity.RESULT_OK, result);
    this.finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.editedItem = this.getIntent().getParcelableExtra("settings");
    this.enableSelectionMode();

    if (editedItem != null) {
      // A chart with no template (-1) that is marked temporary starts on the store's default
      // template. Otherwise its own index, even -1, is preselected.
      int defaultIndex = (editedItem.selectedTemplateIndex < 0) && editedItem.isTemporary ? ChartTemplateStore.getDefaultTemplateIndex() : editedItem.selectedTemplateIndex;
      this.selectItem(defaultIndex);
    }

    this.setBackButtonVisible(true);
  }

  @Override
  protected void reloadItems() {
    super.reloadItems();

    // Restores the edited chart's selection after the base class has rebuilt the rows.
    if (editedItem != null)
      this.selectItem(editedItem.selectedTemplateIndex);
  }

  protected class TemplateAdapter extends ChartListActivity.ItemListAdapter {
    /**
     * Row of the store's default template, read at construction and on each invalidation; -1 until
     * first read.
     */
    private int activeIndex = -1;

    public TemplateAdapter(Context context, List objects) {
      super(context, LayoutRes.templateListItem, ViewIds.templateName, objects);
      this.refreshActiveIndex();
    }

    private void refreshActiveIndex() {
      activeIndex = ChartTemplateStore.getDefaultTemplateIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);
      View imageView = v.findViewById(ViewIds.defaultTemplateIcon);

      // Only the default template's row shows the icon; the other rows keep its space by using
      // INVISIBLE.
      imageView.setVisibility(position != this.activeIndex ? View.INVISIBLE : View.VISIBLE);
      return (v);
    }

    @Override
    public void notifyDataSetInvalidated() {
      // The cached default index is refreshed before the base class invalidates, so redrawn rows
      // show the new default.
      this.refreshActiveIndex();
      super.notifyDataSetInvalidated();
    }
  }

}
