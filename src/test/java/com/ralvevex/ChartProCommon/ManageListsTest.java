/*
 * Drives ManageDropdownItems, opened from the last row of the main screen's list spinner, and
 * ManageSymbolLists, opened from the menu, then checks the results in UserDataStore. The helpers
 * open the names screen, type into the edit dialog shown last, add a name through the add menu
 * item, and tick a row's check box. The first test adds, renames and deletes watch-list names and
 * adds a portfolio on tab 1. The second test moves and copies symbols from the first watch list
 * into a new one.
 */
package com.ralvevex.ChartProCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.RealTabHost;
import com.ralvevex.ChartProCommon.Misc.CustomListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;


/** Watch lists and portfolios named through the list spinner's last row, and symbols copied and moved between two lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ManageListsTest {
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(Screens::reset);

    /** Picks the last row of the main screen's list spinner, which opens the names of the lists of the tab. */
    static ManageDropdownItems manageNames(SymbolView main) throws Exception {
        Spinner s = main.findViewById(ViewIds.listSpinner);
        // Selects the last row, the one that opens the screen of names, as count minus one.
        s.setSelection(s.getCount() - 1);
        // Gives the spinner's selection listener a turn before Screens.opened looks for the
        // started screen.
        AppRun.waitFor(() -> false, 0);
        return Screens.opened(main);
    }

    /** Types the text into the edit dialog shown last and presses OK. */
    static void type(String text) throws Exception {
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(text);
        // Pressing OK commits the typed text, so the text must be set before the press.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    static void add(ManageDropdownItems screen, String name) throws Exception {
        shadowOf(screen).clickMenuItem(ViewIds.addMenuId);
        type(name);
    }

    @Test
    public void watchListsAreAddedRenamedAndDeletedAndPortfoliosAdded() throws Exception {
        SymbolView main = Screens.main();
        ManageDropdownItems names = manageNames(main);
        add(names, "Tech");
        add(names, "Banks");
        ListView list = names.findViewById(ViewIds.listViewId);
        // The long-press listener is called with a null view. Item 0 of the menu it shows is the
        // rename action that the test expects.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        type("Chips");
        // The adapter builds the row view that is passed with the click.
        View row = list.getAdapter().getView(2, null, list);
        list.performItemClick(row, 2, 2);
        shadowOf(names).clickMenuItem(ViewIds.deleteMenuId);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.back(names, main);
        assertEquals(Arrays.asList("My watch list", "Chips"), UserDataStore.getQuickWatchNames());
        assertEquals(3, ((Spinner) main.findViewById(ViewIds.listSpinner)).getCount());

        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        names = manageNames(main);
        add(names, "Retirement");
        Screens.back(names, main);
        assertEquals("Retirement", UserDataStore.getPortfolioNames().get(1));
    }

    /** Ticks the row of the list, as a tap on its check box does. */
    static void tick(ListView list, int row) {
        ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.item_checkbox)).performClick();
    }

    @Test
    public void symbolsAreCopiedAndMovedBetweenTwoListsAndOneListIsNotOpenOnBothSides() throws Exception {
        SymbolView main = Screens.main();
        ManageDropdownItems names = manageNames(main);
        add(names, "Tech");
        Screens.back(names, main);
        List<?> first = UserDataStore.getQuickWatchSymbols(0);

        shadowOf(main).clickMenuItem(ViewIds.menuManageLists);
        ManageSymbolLists lists = Screens.opened(main);
        Spinner left = lists.findViewById(R.id.left_list_spinner), right = lists.findViewById(R.id.right_list_spinner);
        left.setSelection(1);
        AppRun.waitFor(() -> false, 0);
        right.setSelection(1);
        AppRun.waitFor(() -> false, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, right.getSelectedItemPosition());
        right.setSelection(2);
        AppRun.waitFor(() -> false, 0);

        CustomListView leftList = lists.findViewById(R.id.left_list);
        // Row 2 is moved first. Rows 0 and 1 keep their positions after that, so ticking them
        // afterwards copies the first two symbols.
        tick(leftList, 2);
        ((Button) lists.findViewById(R.id.move_to_right_button)).performClick();
        tick(leftList, 0);
        tick(leftList, 1);
        ((Button) lists.findViewById(R.id.copy_to_right_button)).performClick();
        Screens.back(lists, main);

        // The new list starts empty, so it must hold the moved symbol followed by the two copied
        // ones, in the order they were sent.
        assertEquals(Arrays.asList(first.get(2), first.get(0), first.get(1)), UserDataStore.getQuickWatchSymbols(1));
        List<Object> rest = new java.util.ArrayList<>(first);
        // The int literal calls remove(int), which drops the moved symbol at index 2 rather than
        // searching for an equal element.
        rest.remove(2);
        assertEquals(rest, UserDataStore.getQuickWatchSymbols(0));
    }
}
