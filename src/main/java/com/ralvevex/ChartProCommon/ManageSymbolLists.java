/*
 * Lets the user edit two stored symbol lists side by side. They are quick-watch lists when the
 * launching intent's "dropdownType" extra is 0 and portfolios otherwise. Each spinner picks a
 * stored list, and loadListItems wraps it in an ItemAdapter on a CustomListView. Check boxes mark
 * items, and the four buttons copy or move the checked items to the other list, skipping keys that
 * list already holds. Transfers and drag reorders only set dataChanged; applyPendingSelections
 * writes both lists back to UserDataStore before a spinner loads another list and when back is
 * pressed.
 */
package com.ralvevex.ChartProCommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.CustomListView;
import com.ralvevex.ChartProCommon.Misc.PairCallback;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ManageSymbolLists extends BaseAdActivity implements CustomListView.DragEventListener {
    /**
     * 0 selects quick-watch lists of symbol codes; any other value selects portfolios of Position
     * objects. It is read once from the intent in onCreate and chooses the branch in every load,
     * transfer and save.
     */
    private int dropdownType;
    /**
     * Spinner positions of the lists currently shown. They stay -1 until a listener sets them, and
     * saveSelection then falls back to the spinner's own position.
     */
    private int leftSelection = -1;
    private int rightSelection = -1;
    /**
     * Set by transfers that had input and by reorders; cleared only after applyPendingSelections
     * has saved both lists.
     */
    private boolean dataChanged;

    /**
     * Same steps as addSymbols: the target adapter drops keys it already holds, and invalidating
     * it also clears its checks. An empty input leaves dataChanged untouched.
     */
    private void addPortfolioItems(ListView listView, List symbolsToAdd) {
        if (symbolsToAdd.size() > 0) {
            ItemAdapter existingItems = (ItemAdapter)listView.getAdapter();

            existingItems.addUniqueItems(symbolsToAdd);
            existingItems.notifyDataSetInvalidated();
            dataChanged = true;
        }
    }

    private void addSymbols(ListView listView, List symbolsToAdd) {
        if (symbolsToAdd.size() > 0) {
            ItemAdapter existingItems = (ItemAdapter)listView.getAdapter();

            existingItems.addUniqueItems(symbolsToAdd);
            existingItems.notifyDataSetInvalidated();
            dataChanged = true;
        }
    }

    /**
     * All four transfer buttons share one state, true only when both spinners are past the prompt
     * row. For an ArrayAdapter the left spinner's item id equals its position.
     */
    private void updateButtonStates() {
        Spinner leftSpinner = findViewById(R.id.left_list_spinner);
        Spinner rightSpinner = findViewById(R.id.right_list_spinner);
        boolean enableTransferButtons = leftSpinner.getSelectedItemId() > 0 && rightSpinner.getSelectedItemPosition() > 0;
        Button transferLeft = findViewById(R.id.copy_to_right_button);
        Button transferAllLeft = findViewById(R.id.move_to_right_button);
        Button transferRight = findViewById(R.id.copy_to_left_button);
        Button transferAllRight = findViewById(R.id.move_to_left_button);

        transferLeft.setEnabled(enableTransferButtons);
        transferAllLeft.setEnabled(enableTransferButtons);
        transferRight.setEnabled(enableTransferButtons);
        transferAllRight.setEnabled(enableTransferButtons);
    }

    /**
     * The prompt goes first, followed by the stored names, so spinner position p maps to stored
     * list index p - 1.
     */
    private void setupSpinner(Spinner spinner) {
        List choices = new ArrayList();

        choices.add(getString(R.string.list_prompt));
        choices.addAll(this.dropdownType == 0 ? UserDataStore.getQuickWatchNames() : UserDataStore.getPortfolioNames());

        ArrayAdapter adapter = new ArrayAdapter(ManageSymbolLists.this, android.R.layout.simple_spinner_item, choices);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Lets one adapter hold either SymbolDetails or Position items. keyOf gives the symbol code
     * used for de-duplication and ids, and toSymbol gives the details shown in the row.
     */
    interface ItemMapper {
        String keyOf(Object item);
        SymbolDetails toSymbol(Object item);
    }

    /**
     * Backs one CustomListView. items is the working list that saveSelection writes back, and
     * onValuesChanged swaps two entries for reordering.
     */
    class ItemAdapter extends BaseAdapter implements PairCallback {
        /**
         * Maps each key to an id taken from nextId, so an id follows its item through swaps and is
         * not handed out again by this adapter. A key repeated in the initial list keeps the later
         * id.
         */
        private Hashtable positionById = new Hashtable();
        int nextId = 1;
        private ItemMapper keyMapper;
        private List items;
        /**
         * Row positions, not ids, whose check box is ticked. Removals shift positions, so the set
         * is cleared on every invalidation.
         */
        private ArrayList checkedPositions = new ArrayList();
        private LayoutInflater inflater;

        /**
         * Ids are assigned in list order, so the first item gets 1. The given list is kept and
         * changed in place rather than copied.
         */
        public ItemAdapter(Context context, List items, ItemMapper keyMapper) {
            for (int i = 0; i < items.size(); i++) {
                positionById.put(keyMapper.keyOf(items.get(i)), nextId++);
            }

            this.items = items;
            inflater = LayoutInflater.from(context);
            this.keyMapper = keyMapper;
        }

        /**
         * Both arguments are used as positions. Ids stay with their items because getItemId looks
         * them up by key.
         */
        @Override
        public void onValuesChanged(int draggingId, int targetId) {
            Object tmp = items.get(draggingId);

            items.set(draggingId, items.get(targetId));
            items.set(targetId, tmp);
        }

        /**
         * Only keys not yet present are appended, and a key repeated within newItems is added
         * once. Example: holding A (id 1) and B (id 2), adding B, C, C appends only C with id 3.
         */
        public void addUniqueItems(List newItems) {
            for (Object newItem : newItems) {
                String key = keyMapper.keyOf(newItem);

                if (!positionById.containsKey(key)) {
                    items.add(newItem);
                    positionById.put(key, nextId++);
                }
            }
        }

        public List getItems() {
            return items;
        }

        /**
         * Items are gathered in the order their boxes were ticked, and all are gathered before any
         * removal so earlier deletions can't shift later positions. With remove, each item and its
         * id are dropped and the checks are cleared.
         */
        public List extractChecked(boolean remove) {
            List checkedItems = new ArrayList();

            for (Integer position : (ArrayList<Integer>) checkedPositions) {
                checkedItems.add(items.get(position));
            }

            if (remove) {
                for (Object item : checkedItems) {
                    String key = keyMapper.keyOf(item);

                    items.remove(item);
                    positionById.remove(key);
                }

                checkedPositions.clear();
            }

            return checkedItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // To be able to move list items, we need to map each unique item to a unique id
            if (position < 0  || position >= items.size()) {
                return -1;
            } else {
                Object item = items.get(position);

                return (int)positionById.get(keyMapper.keyOf(item));
            }
        }

        /**
         * The check listener is attached only to freshly inflated rows. Recycled rows keep theirs,
         * and it reads the row's position from the tag rather than capturing it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            boolean checkChangeListenerAttached = false;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.symbol_list_item, parent, false);
                checkChangeListenerAttached = true;
            }

            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.item_checkbox);

            // The tag is refreshed on every bind so a recycled row's listener records this row's
            // position.
            checkBox.setTag(position);

            if (checkChangeListenerAttached) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Integer checkedIndex = (Integer)checkBox.getTag();

                        if (isChecked) {
                            if (!checkedPositions.contains(checkedIndex)) {
                                checkedPositions.add(checkedIndex);
                            }
                        } else {
                            if (checkedPositions.contains(checkedIndex)) {
                                checkedPositions.remove(checkedIndex);
                            }
                        }
                    }
                });
            }

            TextView symbol = (TextView)convertView.findViewById(R.id.item_symbol);

            symbol.setText(keyMapper.toSymbol(items.get(position)).getDisplayName());
            // This runs after the tag update, so any listener call it fires adds or removes this
            // row's own position.
            checkBox.setChecked(checkedPositions.contains(position));

            return convertView;
        }

        /**
         * Checks are cleared before notifying because stored positions stop matching once items
         * are added, moved or removed.
         */
        @Override
        public void notifyDataSetInvalidated() {
            checkedPositions.clear();
            super.notifyDataSetInvalidated();
        }
    }

    /**
     * Installs a new adapter for the stored list at userSymbolListIndex, which is the spinner
     * position minus one. Quick-watch codes are resolved to SymbolDetails through SymbolDataCache.
     * Portfolio Position objects are used as returned, keyed by their cached symbol's code.
     */
    private void loadListItems(CustomListView listView, int userSymbolListIndex) {
        if (dropdownType == 0) {
            // Replace the stored symbol codes by SymbolDetails objects
            ArrayList symbolObjects = new ArrayList();

            for (String symbol : (List<String>) UserDataStore.getQuickWatchSymbols(userSymbolListIndex)) {
                symbolObjects.add(SymbolDataCache.getInstance().get(symbol));
            }

            listView.setAdapter(new ItemAdapter(ManageSymbolLists.this, symbolObjects, new ItemMapper() {
                @Override
                public SymbolDetails toSymbol(Object item) {
                    return (SymbolDetails)item;
                }

                @Override
                public String keyOf(Object item) {
                    return ((SymbolDetails)item).getCode();
                }
            }));
        } else {
            List positions = UserDataStore.getPortfolioSymbols(userSymbolListIndex);

            listView.setAdapter(new ItemAdapter(ManageSymbolLists.this, positions, new ItemMapper() {
                @Override
                public SymbolDetails toSymbol(Object item) {
                    Position position = (Position)item;

                    return SymbolDataCache.getInstance().get(position.getSymbol());
                }

                @Override
                public String keyOf(Object item) {
                    return toSymbol(item).getCode();
                }
            }));
        }
    }

    /**
     * Both checked-item helpers delegate to extractChecked; with removeFromList the source list
     * loses the returned items.
     */
    private List getCheckedPortfolioItems(ListView listView, boolean removeFromList) {
        ItemAdapter adapter = (ItemAdapter)listView.getAdapter();

        return adapter.extractChecked(removeFromList);
    }

    private List getCheckedSymbols(ListView listView, boolean removeFromList) {
        ItemAdapter adapter = (ItemAdapter) listView.getAdapter();

        return adapter.extractChecked(removeFromList);
    }

    /**
     * Copy buttons leave the checked items in the source. Move buttons remove them first, so they
     * are gone from the source even when the target already held their keys.
     */
    private void setupTransferButtons() {
        final CustomListView leftList = findViewById(R.id.left_list);
        final CustomListView rightList = findViewById(R.id.right_list);

        // Add checked items to the list
        Button addLeftChecked = findViewById(R.id.copy_to_right_button);

        addLeftChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownType == 0) {
                    addSymbols(rightList, getCheckedSymbols(leftList, false));
                } else {
                    addPortfolioItems(rightList, getCheckedPortfolioItems(leftList, false));
                }
            }
        });

        // Move checked items to the list
        Button moveLeftChecked = findViewById(R.id.move_to_right_button);

        moveLeftChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownType == 0) {
                    addSymbols(rightList, getCheckedSymbols(leftList, true));
                } else {
                    addPortfolioItems(rightList, getCheckedPortfolioItems(leftList, true));
                }

                // extractChecked removed items here, but only the target was invalidated, so the
                // source rows are refreshed too.
                ItemAdapter leftAdapter = (ItemAdapter)leftList.getAdapter();

                leftAdapter.notifyDataSetInvalidated();
            }
        });

        // Add checked items to the list
        Button addRightChecked = findViewById(R.id.copy_to_left_button);

        addRightChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownType == 0) {
                    addSymbols(leftList, getCheckedSymbols(rightList, false));
                } else {
                    addPortfolioItems(leftList, getCheckedPortfolioItems(rightList, false));
                }
            }
        });

        // Move checked items to the list
        Button moveRightChecked = findViewById(R.id.move_to_left_button);

        moveRightChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownType == 0) {
                    addSymbols(leftList, getCheckedSymbols(rightList, true));
                } else {
                    addPortfolioItems(leftList, getCheckedPortfolioItems(rightList, true));
                }

                ItemAdapter rightAdapter = (ItemAdapter)rightList.getAdapter();

                rightAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Each listener saves pending edits before loading, so they are written to the list that was
     * on screen. Picking the list the other spinner shows is refused and resets this spinner to
     * the prompt.
     */
    private void setupSpinners() {
        final Spinner leftSpinner = (Spinner)findViewById(R.id.left_list_spinner);
        final Spinner rightSpinner = (Spinner)findViewById(R.id.right_list_spinner);

        setupSpinner(leftSpinner);

        leftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                CustomListView listView = (CustomListView) findViewById(R.id.left_list);

                if (ManageSymbolLists.this.isSelectionAllowed(i, rightSpinner)) {
                    // Saving happens before leftSelection changes, so saveSelection still targets
                    // the list being replaced.
                    applyPendingSelections();

                    ManageSymbolLists.this.loadListItems(listView, i - 1);
                    leftSelection = i;
                } else {
                    applyPendingSelections();
                    leftSpinner.setSelection(0);
                    leftSelection = 0;
                }

                updateButtonStates();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        setupSpinner(rightSpinner);

        rightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                CustomListView listView = (CustomListView) findViewById(R.id.right_list);

                if (ManageSymbolLists.this.isSelectionAllowed(i, leftSpinner)) {
                    // Same order as the left listener: save under the old rightSelection, then
                    // load and record the new one.
                    applyPendingSelections();
                    ManageSymbolLists.this.loadListItems(listView, i - 1);
                    rightSelection = i;
                } else {
                    applyPendingSelections();
                    rightSpinner.setSelection(0);
                    rightSelection = 0;
                }

                updateButtonStates();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
    }

    private void enableDragListeners() {
        CustomListView leftList = (CustomListView)findViewById(R.id.left_list);

        leftList.setOnDragEventListener(this);

        CustomListView rightList = (CustomListView)findViewById(R.id.right_list);

        rightList.setOnDragEventListener(this);
    }

    /**
     * Nothing is written unless a transfer or reorder happened since the last save; both lists are
     * saved together, then the flag is cleared.
     */
    private void applyPendingSelections() {
        if (dataChanged) {
            Spinner leftSpinner = findViewById(R.id.left_list_spinner);
            Spinner rightSpinner = findViewById(R.id.right_list_spinner);
            CustomListView leftList = findViewById(R.id.left_list);
            CustomListView rightList = findViewById(R.id.right_list);

            saveSelection(leftList, leftSpinner, leftSelection);
            saveSelection(rightList, rightSpinner, rightSelection);
            dataChanged = false;
        }
    }

    /**
     * A negative index falls back to the spinner's position, and index 0 (the prompt) saves
     * nothing. Quick-watch lists are stored as codes in display order, portfolios as the adapter's
     * Position list. Example: position 3 saves to stored list 2.
     */
    private void saveSelection(CustomListView listView, Spinner spinner, int selectedIndex) {
        if (selectedIndex < 0) {
            selectedIndex = spinner.getSelectedItemPosition();
        }

        if (selectedIndex != 0) {
            if (dropdownType == 0) {
                ItemAdapter adapter = (ItemAdapter)listView.getAdapter();
                List items = adapter.getItems();
                List symbols = new ArrayList();

                for (int i = 0; i < items.size(); i++) {
                    symbols.add(((SymbolDetails)items.get(i)).getCode());
                }

                UserDataStore.saveQuickWatchSymbols(selectedIndex - 1, symbols);
            } else {
                ItemAdapter adapter = (ItemAdapter)listView.getAdapter();

                UserDataStore.savePortfolioPositions(selectedIndex - 1, adapter.getItems());
            }
        }
    }

    /**
     * Position 0 always passes so either spinner can return to the prompt. Any other position
     * equal to the other spinner's shows the duplicate-list dialog and returns false.
     */
    private boolean isSelectionAllowed(int currentSelection, Spinner anotherSpinner) {
        int anotherSpinnerSelection = anotherSpinner.getSelectedItemPosition();

        if (currentSelection > 0 && currentSelection == anotherSpinnerSelection) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(ManageSymbolLists.this);

            errorDialog.setTitle(R.string.duplicate_list_title);
            errorDialog.setMessage(R.string.duplicate_list_message);
            errorDialog.setPositiveButton(R.string.dismiss, null);
            errorDialog.create().show();

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDragStarted() {
    }

    /**
     * Only a drag that changed the order marks data dirty; the new order is written later by
     * applyPendingSelections.
     */
    @Override
    public void onDragEnded(boolean orderChanged) {
        if (orderChanged) {
            dataChanged = true;
        }
    }

    /**
     * Pending edits are saved before the activity closes.
     */
    @Override
    public void onBackPressed() {
        applyPendingSelections();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.manage_symbol_lists);

        Intent intent = getIntent();

        // dropdownType must be set before setupSpinners, which picks the list names from it.
        dropdownType = intent.getIntExtra("dropdownType", 0);

        setupSpinners();
        setupTransferButtons();
        enableDragListeners();
    }
}
