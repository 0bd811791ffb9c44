/*
 * Reads and writes the user's named symbol lists inside the shared workspace JSON, under the
 * "quickWatch", "portfolio" and "coins" arrays. Each array holds sections with a "name", an
 * optional "dedicatedToProvider" and a "data" array; quick-watch and coin data are code strings,
 * and portfolio data are Position objects. Reads go through readItems with a small reader, and
 * writes go through writeItems with a writer, followed by applyWorkspace on the modified workspace
 * object. When a list array is absent, the name getters build one default section from older
 * "symbolList" or "portfolioData" arrays or from ChartManager items, and migrateCodes rewrites
 * stored codes into key format through the current provider.
 */
package com.ralvevex.ChartProCommon;

import com.ralvevex.ChartProCommon.Misc.ProviderHolder;
import com.ralvevex.ChartProCommon.Portfolio.Position;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.InstrumentType;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import core.ChartCore;

public abstract class UserDataStore {

    /**
     * Cleared when the workspace is first built and the old preferences held no such lists; they
     * are then created from the defaults on first read.
     */
    private static boolean hasQuickWatch = true;
    private static boolean hasPortfolio = true;

    public static void setHasQuickWatch(boolean value) {
        hasQuickWatch = value;
    }

    public static void setHasPortfolio(boolean value) {
        hasPortfolio = value;
    }

    public static void saveQuickWatchSymbols(final int sectionIndex, List symbols) {
        // Each symbol is cast to String, so a non-string element throws ClassCastException, which
        // writeItems catches and logs without saving.
        JsonItemWriter writer = new JsonItemWriter() {
            @Override
            public void write(JSONArray section, Object value) {
                writeString(section, (String) value);
            }

            public void writeString(final JSONArray section, final String value) {
                section.put(value);
            }
        };
        // Nothing is saved when the "quickWatch" array does not exist yet.
        writeItems("quickWatch", sectionIndex, symbols, writer);
    }

    /**
     * Creates the array when it is missing and appends a section without "data"; readItems treats
     * such a section as empty.
     */
    private static void addNamedEntry(String arrayKey, String name, String dedicatedToProvider) {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        try {
            JSONArray array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;
            if (array == null) {
                // no array yet, create a new one
                array = new JSONArray();
                jsonObject.put(arrayKey, array);
            }

            JSONObject entry = new JSONObject();
            entry.put("name", name);
            // org.json removes a key that is put with a null value, so a null provider leaves the
            // entry without "dedicatedToProvider", as addQuickWatch does.
            entry.put("dedicatedToProvider", dedicatedToProvider);
            array.put(entry);
            WorkspaceManager.getInstance().applyWorkspace(jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void addPortfolio(String name, String dedicatedToProvider) {
        addNamedEntry("portfolio", name, dedicatedToProvider);
    }

    public static void addQuickWatch(String name) {
        addNamedEntry("quickWatch", name, null);
    }

    public static void migrateCodes() {
        ProviderHolder.MiscProvider provider = ProviderHolder.getProvider();
        // Without a provider no code can be converted, so nothing is touched.
        if (provider == null) return;
        try {
            // Calling the name getter first also builds and saves a default section when the array
            // is missing.
            List quickWatchSections = getQuickWatchNames();
            for (int sectionIndex = 0; sectionIndex < quickWatchSections.size(); sectionIndex++) {
                List newList;

                List list = getQuickWatchSymbols(sectionIndex);
                newList = new ArrayList();
                for (Object item : list) {
                    // Unknown codes come back as details parsed from the code itself, not from the
                    // table.
                    SymbolDetails SD = SymbolDataCache.getInstance().get((String) item);
                    // Codes already in key format are kept; others are replaced by the provider's
                    // setting for the code and exchange.
                    if (!SymbolDetails.isKeyFormat(SD.getCode())) {
                        String newKey = provider.getSetting(SD.getCode(), SD.getExchange());
                        newList.add(newKey);
                    } else {
                        newList.add(SD.getCode());
                    }
                }
                // Each section is saved as soon as it is converted, so an exception in a later
                // section leaves the earlier ones migrated.
                saveQuickWatchSymbols(sectionIndex, newList);
            }

            List portfolioSections = getPortfolioNames();
            for (int sectionIndex = 0; sectionIndex < portfolioSections.size(); sectionIndex++) {
                List newList;
                List list = getPortfolioSymbols(sectionIndex);
                newList = new ArrayList();
                for (Object item : list) {
                    Position position = (Position) item;
                    SymbolDetails SD = SymbolDataCache.getInstance().get(position.getSymbol());
                    // A position is rebuilt when either the cached code or its own symbol is not
                    // in key format; if only the symbol is outdated, the cached code, already a
                    // key, becomes the new symbol, and the transactions are carried over.
                    if (!SymbolDetails.isKeyFormat(SD.getCode()) || !SymbolDetails.isKeyFormat(position.getSymbol())) {
                        String newKey = !SymbolDetails.isKeyFormat(SD.getCode()) ? provider.getSetting(SD.getCode(), SD.getExchange()) : SD.getCode();
                        newList.add(new Position(newKey, Arrays.asList(position.getTransactions())));
                    } else
                        newList.add(position);
                }
                savePortfolioPositions(sectionIndex, newList);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static List getCoins() {
        List coinItems = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();

        if (jsonObject.has("coins")) {
            coinItems = readItems("coins", 0, new JsonItemReader() {
                @Override
                public String read(JSONArray section, int index) throws JSONException {
                    // Coins are stored as plain strings in section 0.
                    return section.getString(index);
                }
            });
        } else {
            // Without stored coins, the defaults are returned but not saved.
            coinItems = defaultCoins(false /*saveDefaults*/);
        }
        return coinItems;
    }

    public static int findPortfolioIndex(String dedicatedForProvider) {
        int index = indexOfProvider("portfolio", dedicatedForProvider);

        return index;
    }

    public static String getPortfolioProvider(int index) {
        return getDedicatedProvider("portfolio", index);
    }

    private static String getDedicatedProvider(String arrayKey, int index) {
        String dedicatedProvider = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        JSONArray array = null;
        try {
            array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            try {
                JSONObject entry = array.getJSONObject(index);
                // Returns null when the array is missing, the index is out of range (the exception
                // is logged) or the entry has no provider.
                dedicatedProvider = entry.has("dedicatedToProvider") ? entry.getString("dedicatedToProvider") : null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return dedicatedProvider;
    }

    private static int indexOfProvider(String arrayKey, String dedicatedToProvider) {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        JSONArray array = null;
        try {
            array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Returns the first matching section; entries without the key are skipped, and
                    // -1 means none matched.
                    if (entry.has("dedicatedToProvider") && entry.getString("dedicatedToProvider").compareTo(dedicatedToProvider) == 0)
                        return i;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns an empty list when the array or the section's "data" is missing or sectionIndex is
     * out of range; a read error keeps the items read before it.
     */
    private static List readItems(String arrayKey, int sectionIndex, JsonItemReader reader) {
        List items = new ArrayList();
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        JSONArray array = null;
        try {
            array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            try {
                JSONObject section = array.getJSONObject(sectionIndex);
                if (section.has("data")) {
                    JSONArray data = section.getJSONArray("data");
                    for (int index = 0; index < data.length(); index++) {
                        Object value = reader.read(data, index);
                        items.add(value);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return items;

    }


    public static List getPortfolioSymbols(final int sectionIndex) {
        JsonItemReader reader = new JsonItemReader() {
            @Override
            public Position read(JSONArray section, int index) throws JSONException {
                // Each data element is a JSON object turned into a Position.
                Position position = new Position(section.getJSONObject(index));
                return position;
            }
        };
        return (List) readItems("portfolio", sectionIndex, reader);
    }

    public static List getPortfolioNames() {
        JSONArray array = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();

        try {
            array = jsonObject.has("portfolio") ? jsonObject.getJSONArray("portfolio") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List newItems = null;

        // A missing array triggers the defaults, which are written to the workspace.
        if (array == null) {
            newItems = defaultPortfolios(true /*saveDefaults*/);
        } else {
            newItems = new ArrayList();
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // A section without "name" throws and ends the loop, so only the names
                    // collected before it are returned.
                    newItems.add(item.getString("name"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return newItems;
    }

    public static List getQuickWatchSymbols(int index) {
        // Quick-watch data elements are read as code strings.
        List items = readItems("quickWatch", index, new JsonItemReader() {
            @Override
            public String read(JSONArray section, int index) throws JSONException {
                return section.getString(index);
            }
        });
        return items != null ? items : defaultCoins(true /*saveDefaults*/);
    }

    public static List getQuickWatchNames() {
        JSONArray array = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();

        try {
            array = jsonObject.has("quickWatch") ? jsonObject.getJSONArray("quickWatch") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List newItems = null;

        if (array == null) {
            newItems = defaultQuickWatch(true /*saveDefaults*/);
        } else {
            newItems = new ArrayList();
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    newItems.add(item.getString("name"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return newItems;
    }

    public static List defaultCoins(boolean saveDefaults) {
        // The default coin list is the ChartManager item list whose name matches the Coin
        // instrument type; with no such list an empty list is returned and nothing is saved.
        String key = ChartManager.getInstance().findNameOf(InstrumentType.Coin);
        List coinItems = null;
        if (key != null) {
            coinItems = ChartManager.getInstance().getItems(key);
            if (saveDefaults)
                saveCoins(coinItems);
        } else
            coinItems = new ArrayList();
        return coinItems;
    }

    public static List defaultPortfolios(boolean saveDefaults) {
        String name = null;
        List newItems = new ArrayList();
        // With the feature disabled, no section is built and an empty name list is returned.
        if (ChartCore.getSettings().isFeatureEnabled()) {
            JSONArray oldData = null;
            JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();

            try {
                oldData = jsonObject.has("portfolioData") ? jsonObject.getJSONArray("portfolioData") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                // Convert old user portfolios
                name = ChartApplication.getAppContext().getResources().getString(StringIds.W);
                JSONArray items = new JSONArray();
                // Older "portfolioData" becomes the data of the single default section, or an
                // empty array when there is none.
                JSONArray emptyArray =  oldData == null ? new JSONArray() : oldData;
                JSONObject lastSave = new JSONObject();
                lastSave.put("name", name);
                lastSave.put("data", emptyArray);
                items.put(lastSave);
                // Replaces any "portfolio" array on this workspace object; it is applied only when
                // saveDefaults is set.
                jsonObject.put("portfolio", items);
                if (saveDefaults)
                    WorkspaceManager.getInstance().applyWorkspace(jsonObject);
                newItems.add(name);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return newItems;
    }

    public static List defaultQuickWatch(boolean saveDefaults) {
        String name = null;
        List newItems = new ArrayList();
        JSONArray oldData = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();

        try {
            oldData = jsonObject.has("symbolList") ? jsonObject.getJSONArray("symbolList") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // Convert old user data: symbolList
            name = ChartApplication.getAppContext().getResources().getString(StringIds.X);
            JSONArray items = new JSONArray();
            JSONArray emptyArray = oldData == null ? new JSONArray() : oldData;
            List coins = null;
            if (oldData == null) {
                emptyArray = new JSONArray();
                coins = ChartManager.getInstance().getItems(ChartManager.getInstance().getSelectedName());
                for (int i = 0; i < coins.size(); i++) {
                    emptyArray.put(coins.get(i));
                }
            }

            JSONObject lastSave = new JSONObject();
            lastSave.put("name", name);
            lastSave.put("data", emptyArray);
            items.put(lastSave);
            jsonObject.put("quickWatch", items);
            if (saveDefaults)
                WorkspaceManager.getInstance().applyWorkspace(jsonObject);
            newItems.add(name);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newItems;
    }

    /**
     * Rebuilds the array without the element at index, so removing index 1 from [A, B, C] gives
     * [A, C] and later sections move down one index; an out-of-range index such as -1 copies the
     * array unchanged but still applies the workspace.
     */
    private static void removeEntry(String arrayKey, int index) {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        try {
            JSONArray array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;

            if (array != null) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++)
                    if (i != index)
                        newArray.put(array.getJSONObject(i));

                jsonObject.put(arrayKey, newArray);
                WorkspaceManager.getInstance().applyWorkspace(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void removePortfolio(int index) {
        removeEntry("portfolio", index);
    }

    public static void removeQuickWatch(int index) {
        removeEntry("quickWatch", index);

    }

    private static void renameEntry(String arrayKey, int index, String name) {
        JSONArray array = null;
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        try {
            array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;

            if (array != null) {
                // An out-of-range index throws and is logged, and the workspace is not applied.
                JSONObject section = array.getJSONObject(index);
                section.put("name", name);
                // Writes the same object back at its own index, so the array length does not
                // change.
                array.put(index, section);
                WorkspaceManager.getInstance().applyWorkspace(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void renamePortfolio(int index, String newName) {
        renameEntry("portfolio", index, newName);
    }

    public static void renameQuickWatch(int index, String newName) {
        renameEntry("quickWatch", index, newName);
    }

    public static void saveCoins(List coins) {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        // writeItems ignores a missing array, so one empty section is created first to give index
        // 0 a place to write.
        if (!jsonObject.has("coins")) {
            try {
                JSONArray array = new JSONArray();
                JSONObject section = new JSONObject();
                array.put(section);
                jsonObject.put("coins", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonItemWriter writer = new JsonItemWriter() {
            @Override
            public void write(JSONArray section, Object value) {
                writeString(section, (String) value);
            }

            public void writeString(final JSONArray section, final String code) {
                section.put(code);
            }
        };
        writeItems("coins", 0 /*sectionIndex*/, coins, writer);
    }

    /**
     * Turns the element at an index of a section's "data" array into a list item; a JSONException
     * ends readItems' loop.
     */
    interface JsonItemReader {
        Object read(JSONArray section, int index) throws JSONException;
    }

    /**
     * Appends one list item to the new "data" array being built.
     */
    interface JsonItemWriter {
        public void write(final JSONArray section, final Object value) throws JSONException;
    }

    /**
     * Builds a fresh "data" array and only then replaces the section's array, so a writer failure
     * midway leaves the old data in place; a missing array saves nothing, and an out-of-range
     * sectionIndex is logged without saving.
     */
    private static void writeItems(String arrayKey, int sectionIndex, List items, JsonItemWriter writer) {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        JSONArray array = null;
        try {
            array = jsonObject.has(arrayKey) ? jsonObject.getJSONArray(arrayKey) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            try {
                JSONObject section = array.getJSONObject(sectionIndex);
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    writer.write(newArray, item);
                }
                // Replaces the whole list, so items left out of the given list are dropped from
                // the section.
                section.put("data", newArray);
                WorkspaceManager.getInstance().applyWorkspace(jsonObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public static void savePortfolioPositions(int sectionIndex, List positions) {
        JsonItemWriter writer = new JsonItemWriter() {
            public void writePosition(final JSONArray section, final Position position) throws JSONException {
                // Each Position is stored as its toJson result; a non-Position element throws
                // ClassCastException and nothing is saved.
                section.put(position.toJson());
            }

            @Override
            public void write(JSONArray section, Object value) throws JSONException {
                writePosition(section, (Position) value);
            }
        };
        writeItems("portfolio", sectionIndex, positions, writer);
    }
}
