/*
 * Keeps a list of chart setting templates and a default template index in the shared workspace
 * JSON, under the keys templates and defaulttemplateIndex. Each public operation reloads the list
 * through getTemplates, changes it, and writes it back through saveTemplates, which stores the
 * array and applies the workspace, so no state is cached between calls. A workspace holding only
 * an older single chartTemplate string is migrated on first read into a one-entry list with that
 * entry as default.
 */
package chart;

import com.ralvevex.ChartProCommon.Chart.ChartSettingsItem;
import com.ralvevex.ChartProCommon.Service.SymbolDetails;
import com.ralvevex.ChartProCommon.SymbolDataCache;
import com.ralvevex.ChartProCommon.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChartTemplateStore
{
	/**
	 * Called when no templates array exists; parses the older chartTemplate string into one item,
	 * deletes that key, marks index 0 as default and saves. Failures are printed, not thrown, so
	 * callers may get an empty list.
	 */
	private static ArrayList readLegacyTemplates()
	{
		ArrayList<ChartSettingsItem> result = new ArrayList<ChartSettingsItem>();
		
		JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();
		try
		{
			String chartTemplate = null;
			try		
			{
				if(workspace.has("chartTemplate"))
				{
					chartTemplate = workspace.getString("chartTemplate");
				}
			}
			catch(Throwable tx)
			{
				tx.printStackTrace();
			}
			
			if(chartTemplate != null)
			{
				try
				{
					ChartSettingsItem dispItem = ChartSettingsItem.fromJSON( new JSONObject(chartTemplate));
					result.add(dispItem);
					workspace.remove("chartTemplate");
					workspace.put("defaulttemplateIndex", 0);
					saveTemplates(workspace, result);
				}
				catch(Throwable tx)
				{
					tx.printStackTrace();
				}
			}
		}
		catch(Throwable tx)
		{
			tx.printStackTrace();
		}
		
        return result;
	}

	/**
	 * The stored default is shifted to follow its template, or cleared when that template is
	 * removed. An out-of-range index throws from List.remove.
	 */
	public static void removeTemplate(int index) throws JSONException
	{
        List<ChartSettingsItem> settings = getTemplates();
        JSONObject data = WorkspaceManager.getInstance().getWorkspace();
        int defaultIndex = getDefaultTemplateIndex();
        settings.remove(index);
	    saveTemplates(data, settings);
	    // Example: with default 2, removing 0 gives 1, removing 2 gives -1 and removing 3 keeps 2;
	    // the new value is then clamped against the already shortened list.
	    setDefaultTemplateIndex( index < defaultIndex ? defaultIndex - 1 : (index == defaultIndex ? -1 : defaultIndex) );
	}
	
	public static int getDefaultTemplateIndex()
	{
		JSONObject data = WorkspaceManager.getInstance().getWorkspace();
        Integer result = -1;
        try
        {
            if(data.has("defaulttemplateIndex"))
            {
                result = data.getInt("defaulttemplateIndex");
            }
        }
        catch(Throwable tx) { tx.printStackTrace(); }
        
        // With no stored index, a chartTemplate that has not been migrated yet will become entry
        // 0, so 0 is reported for it.
        if(-1 == result)
        {
        	String chartTemplate = null;
			try
            {
				if(data.has("chartTemplate"))
				{
					chartTemplate = data.getString("chartTemplate");
				}
			}
        	catch(Throwable tx)
        	{
        		tx.printStackTrace();
        	}
            if(chartTemplate != null)
            {
            	result = 0;
            }	
        }
        
        return result;
	}

	public static List<ChartSettingsItem> getTemplates() throws JSONException
	{
        List<ChartSettingsItem> result = new ArrayList<ChartSettingsItem>();

        JSONObject workspace = WorkspaceManager.getInstance().getWorkspace();        
        
        JSONArray templates = null;
        try
        {
			if(workspace.has("templates"))
			{
		        templates = workspace.getJSONArray("templates");
		    }
        }
    	catch(Throwable tx)
    	{
    		tx.printStackTrace();
    	}        
        
        if(templates != null)
        {
            // getJSONObject throws JSONException for a non-object entry, which ends the whole
            // load.
            for(int i=0; i<templates.length(); i++)
            {
				ChartSettingsItem newItem = ChartSettingsItem.fromJSON( templates.getJSONObject(i) );
				result.add( newItem );
            }
        }
        else
        {
            // Perform some basic migration
            result = readLegacyTemplates();
        }
        
        return result;
	}
	
	public static int addTemplate(final ChartSettingsItem newItem, int index) throws JSONException
	{
		SymbolDetails details = SymbolDataCache.getInstance().get(newItem.symbol);
		
		// Per-chart template selection, drawings and cached data are cleared on the passed item
		// itself before it is stored.
		newItem.selectedTemplateIndex = -1;
		newItem.drawingToolsJSON = null;
		newItem.cachedDataJson = null;
		// A missing name falls back to the symbol's display name from the cache.
		if(newItem.name == null)
		{
			newItem.name = details.getDisplayName();
		}
		
        List<ChartSettingsItem> loaded = getTemplates();
        JSONObject ws = WorkspaceManager.getInstance().getWorkspace();
		// A non-negative index inserts there and shifts later entries up; a negative one appends,
		// e.g. with 3 templates the item lands at and returns index 3.
		if(index >= 0)
		{
			loaded.add(index, newItem);
		}
		else
		{
			index = loaded.size();
			loaded.add(newItem);
		}
		saveTemplates(ws, loaded);
		return index;
	}
	
	private static void saveTemplates(JSONObject intoWs, List<ChartSettingsItem> items)
	{
        JSONArray templates = new JSONArray();
        for(ChartSettingsItem query : items)
        {
        	templates.put(query.toJSON());
        }
		
        try
        {
			intoWs.put("templates", templates);
		}
        catch(Throwable tx)
        {
        	tx.printStackTrace();
        }
		// Runs even if the put failed, pushing the workspace back to the manager.
		WorkspaceManager.getInstance().applyWorkspace(intoWs);
	}

	public static void setDefaultTemplateIndex(int i) throws JSONException
	{
        List<ChartSettingsItem> templates = getTemplates();
        // Clamped to [-1, size-1]: with 3 templates, 7 becomes 2 and -5 becomes -1; with none, any
        // value becomes -1.
        int wantedDefault = Math.max(-1, Math.min(i, templates.size() - 1));
        JSONObject ws = WorkspaceManager.getInstance().getWorkspace();
		try
        {
			ws.put("defaulttemplateIndex", wantedDefault);
	        saveTemplates(ws, templates);
		}
        catch(Throwable tx)
        {
        	tx.printStackTrace();
        }

	}

	public static void setTemplate(final ChartSettingsItem newItem, int ofIndex) throws JSONException
	{
        List<ChartSettingsItem> loaded = getTemplates();
        JSONObject ws = WorkspaceManager.getInstance().getWorkspace();
		// An index outside the current list throws from List.set before anything is saved.
		loaded.set(ofIndex, newItem);
		saveTemplates(ws,loaded);
		
	}
}
