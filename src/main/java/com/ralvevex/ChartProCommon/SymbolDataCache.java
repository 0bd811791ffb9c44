/*
 * Keeps one process-wide table of symbol details keyed by code, filled lazily from the
 * "symbolDataCache" array of the workspace JSON the first time any accessor runs ensureLoaded.
 * Callers add, replace, look up or remove entries in memory, and nothing reaches the workspace
 * until saveToWorkspace or writeTo serializes the table back. migrateCache rewrites the stored
 * array through ChartManager, then reset reloads the table from the result; upgradeDefaults
 * adjusts the loaded entries in place.
 */
package com.ralvevex.ChartProCommon;

import android.util.Log;

import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.Service.SearchInfo;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SymbolDataCache {

    /**
     * Read without a lock in getInstance, so it is volatile to let the double-checked creation
     * publish a fully built object.
     */
    private static volatile SymbolDataCache instance;
    /**
     * Set only after a load attempt finishes without throwing; reset clears it to force a reload.
     */
    private boolean loaded;
    /**
     * Maps a code string to its SymbolDetails; Hashtable rejects null keys, so a null code throws
     * in get, remove and put.
     */
    private Hashtable items = new Hashtable();

    private SymbolDataCache() {
    }

    /**
     * Keeps the first entry on duplicate codes, so a later details object with the same code is
     * dropped.
     */
    private void putIfAbsent(SymbolDetails symbolDetails) {
        if (!items.containsKey(symbolDetails.getCode()))
            items.put(symbolDetails.getCode(), symbolDetails);
    }

    /**
     * Each stored entry is rebuilt from ChartManager.resolveValue over its provider, default
     * provider code and exchange; the new array replaces the old one only after the whole loop
     * succeeds, so a failure midway leaves the workspace object untouched.
     */
    public static void migrateCache() {
        JSONObject WSO = WorkspaceManager.getInstance().getWorkspace();
        try {
            JSONArray array = WSO.has("symbolDataCache") ? WSO.getJSONArray("symbolDataCache") : null;
            if (array != null) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    SymbolDetails SD = new SymbolDetails(array.getJSONObject(i));
                    SymbolDetails newSD =  new SymbolDetails(ChartManager.getInstance().resolveValue(SD.getDataProvider(), SD.getDefaultProviderCode(), SD.getExchange()), SD);
                    newArray.put(newSD.toObject());
                }

                WSO.put("symbolDataCache", newArray);
                WorkspaceManager.getInstance().applyWorkspace(WSO);
                // Reloads the in-memory table so it matches the rewritten array.
                SymbolDataCache.getInstance().reset();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives the entries stored by older versions the defaults they lack: a fraction below 0 becomes
     * the default number of decimals.
     */
    public static void upgradeDefaults() {
        // getAll copies the list but not the entries, so resolveFraction changes the cached
        // objects themselves; saving them is left to the caller.
        for (Object item : getInstance().getAll())
            ((SymbolDetails) item).resolveFraction();
    }

    /**
     * A parse error stops the loop and is logged, keeping the entries read before it; duplicate
     * codes keep their first occurrence.
     */
    private void loadFromArray(JSONArray array) {
        items.clear();
        try {
            for (int i = 0; i < array.length(); i++) {
                SymbolDetails SD = new SymbolDetails(array.getJSONObject(i));
                putIfAbsent(SD);
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "Cannot initialize from array", e);
        }
    }

    public static SymbolDataCache getInstance() {
        if (instance == null) {
            synchronized (SymbolDataCache.class) {
                if (instance == null) {
                    instance = new SymbolDataCache();
                }
            }
        }
        return instance;
    }

    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try {
            for (Object item : items.values())
                array.put(((SymbolDetails) item).toObject());
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "Cannot serialize to array", e);
        }

        return array;
    }

    public SymbolDetails createFromSearch(SearchInfo sr) {
        // Returns the new object even when the code is already cached; in that case the cache
        // keeps its older entry.
        SymbolDetails SD = new SymbolDetails(sr);
        add(SD);
        return SD;
    }

    public synchronized void add(SymbolDetails SD) {
        ensureLoaded();

        putIfAbsent(SD);
    }

    public synchronized SymbolDetails get(String code) {
        ensureLoaded();

        if (items.containsKey(code))
            return (SymbolDetails) items.get(code);
        else {
            // otherwise build the details from the code itself
            SymbolDetails SD = SymbolDetails.parseKey(code);
            // The details parsed from the code are returned without being stored, so each later
            // miss parses the code again.
            return SD;
        }
    }

    public synchronized List getAll() {
        ensureLoaded();

        // A snapshot, so later changes to the table do not alter the returned list, though its
        // elements are the cached objects.
        return new ArrayList(items.values());
    }

    public synchronized void ensureLoaded() {
        if (loaded)
            return;
        try {
            JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
            // A workspace without the key still counts as loaded, with an empty table.
            JSONArray array = jsonObject.has("symbolDataCache") ? jsonObject.getJSONArray("symbolDataCache") : null;
            if (array != null)
                loadFromArray(array);
            // Skipped when getWorkspace or getJSONArray throws, so the next call retries the load.
            loaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void reset() {
        loaded = false;
        items.clear();
        ensureLoaded();
    }

    public synchronized void remove(String code) {
        ensureLoaded();

        if (items.containsKey(code))
            items.remove(code);

    }

    public synchronized void put(SymbolDetails SD) {
        ensureLoaded();
        // Unlike add, replaces any entry already held for the code.
        items.put(SD.getCode(), SD);
    }

    public synchronized void saveToWorkspace() {
        JSONObject jsonObject = WorkspaceManager.getInstance().getWorkspace();
        writeTo(jsonObject);
        WorkspaceManager.getInstance().applyWorkspace(jsonObject);
    }

    public synchronized void writeTo(JSONObject jsonObject) {
        ensureLoaded();
        try {
            // Hashtable iteration order is unspecified, so entries are not written in insertion
            // order.
            jsonObject.put("symbolDataCache", getInstance().toJsonArray());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
