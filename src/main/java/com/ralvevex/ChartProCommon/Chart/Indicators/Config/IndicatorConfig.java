/*
 * Holds an indicator's definition (root name, description, parameter elements, target panel and
 * preference settings) and derives a display name from it. It also converts a config to a JSON
 * object and back, makes a deep copy, and tests two configs for equality. Subclasses supply
 * initialize(), which both reflective creation paths call on a fresh no-arg instance before
 * assigning the base fields. The display name is derived state: updateName() rebuilds it from
 * _rootName and the element values selected by _nameIndexes, so updateDisplayList() must run
 * whenever elements or the root change. compare() backs equals() and can limit the element test to
 * the check-index subset.
 */
package com.ralvevex.ChartProCommon.Chart.Indicators.Config;

import com.ralvevex.ChartProCommon.Chart.Indicators.IndicatorException;
import com.ralvevex.ChartProCommon.Chart.Preferences.PrefConfig;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of an indicator with its elements.
 * Indicator name has format: rootName(element0,element1,...)
 */
public abstract class IndicatorConfig
{
    public static final String SYMBOL_PANEL = "_main"; // Panel, where symbol itself is drawn
    public static final String INDICATOR_PANEL = "_indicator"; // Indicator goes in separate panel
    
    private String                                              _name;                  // Indicator display name, dynamically generated.
    private String                                              _rootName;              // _name is built from root name. e.g., "SMA(12)" has "SMA" as a root.
    private String                                              _description;           // Full description of indicator.
    private IndicatorElement[]                                  _elements;              // List of all elements with names and parameters.
    private boolean                                             _indicatorOnly;         // Means this indicator is drawn in separate indicator panel by default.
    private Hashtable<Integer, PrefConfig>                      _prefConfigs;           // Preferences config.
    private int[]                                               _elementCheckIndexes;   // List of indexes of elements in "_elements" which should be checked when comparing configs. If null or zero length, no elements are checked.
    private int[]                                               _nameIndexes;           // List of indexes of elements in "_elements" whose values are put into the name. Like, "SMA(12)" has root "SMA" and name "SMA(12)".
    private String                                              _instanceClassName;     //  Name of the class to instantiate.
    private String                                              _destinationPanel = null;// Name of panel, where to draw the indicator. "_main" means draw into first panel with bars. "_indicator" means draw into indicator panel - below. "String" means to draw into panel identified by this string.
    
    /**
     * Set only through setGroup; the constructor, toObject, createCopy and compare all ignore it.
     */
    private String                                              _group;
    
    /**
     * Subclass hook run by createFromObject and createCopy before they assign the base fields, so
     * any values it gives those fields are overwritten. _nameIndexes, _elementCheckIndexes and
     * _prefConfigs are not assigned by either path and keep what the no-arg constructor and this
     * method leave.
     */
    abstract public void initialize();
    
    public IndicatorConfig(
            final String rootName,
            final String description,
            final IndicatorElement[] elements,
            boolean indicatorOnly,
            final int[] elementCheckIndexes,
            final int[] nameIndexes,
            Hashtable prefConfigs,
            final String _instanceClassName)
    {
        // Arrays and the table are kept by reference as passed, so later changes by the caller
        // show through.
        _rootName = rootName;
        _description = description;
        _elements = elements;
        _indicatorOnly = indicatorOnly; 
        _elementCheckIndexes = elementCheckIndexes;
        _nameIndexes = nameIndexes;
        _prefConfigs = prefConfigs;
        this._instanceClassName = _instanceClassName;
        
        // The destination panel follows indicatorOnly: true gives INDICATOR_PANEL and false gives
        // SYMBOL_PANEL.
        if (indicatorOnly) {
            _destinationPanel = INDICATOR_PANEL;
        } else {
            _destinationPanel = SYMBOL_PANEL;
        }
        // Must run last because it reads _rootName, _nameIndexes and _elements assigned above.
        updateName();
    }
    
    /**
     * Linear scan of _elementCheckIndexes for index. A null or empty array gives false, so
     * compare() with bCompareChecked set then skips every element.
     */
    private boolean hasElementCheckIndex(int index) {
        
        boolean bRes = false;
        
        if (_elementCheckIndexes != null) {
            for (int i = 0; i < _elementCheckIndexes.length; i++) {
                if (_elementCheckIndexes[i] == index) {
                    bRes = true;
                    break;
                }
            }
        }
            
        return bRes;
    }
    
    /**
     * Converts class names from old version "com.ralvevex.ChartPro..." to "com.ralvevex.ChartProCommon...".
     * If new name is already "com.ralvevex.ChartProCommon...", does nothing and return param as is.
     */
    private static String normalizeClassName(String classNameOrg)
    {
        if (classNameOrg == null) return null;
        // Every "com.ralvevex.ChartPro." is rewritten. For example, "com.ralvevex.ChartPro.X" becomes
        // "com.ralvevex.ChartProCommon.X". A name already starting "com.ralvevex.ChartProCommon." has
        // "C" after "ChartPro", not ".", so it is left unchanged.
        return classNameOrg.replace("com.ralvevex.ChartPro.", "com.ralvevex.ChartProCommon.");
    }
    
    /**
     * Root names must match first. When bCompareChecked is false, the destination panels must both
     * be null or be equal strings. Element arrays must both be null or have equal length with
     * equal getValue() at each position. With bCompareChecked, only indexes in other0's check list
     * are compared, so the result can depend on argument order.
     */
    public static boolean compare(
            IndicatorConfig other0,
            IndicatorConfig other1,
            boolean bCompareChecked)
    {
        int res = other0._rootName.compareTo(other1._rootName);
        
        if (res != 0) {
            return false;
        }
        
        if (!bCompareChecked) {
            if (other0._destinationPanel != null && other1._destinationPanel != null) {
                res = other0._destinationPanel.compareTo(other1._destinationPanel);

                if (res != 0) {
                    return false;
                }
            } else if (other1._destinationPanel != null || other0._destinationPanel != null) {
                return false;
            }
        }
        
        if (other0._elements != null && other1._elements != null) {
            if (other0._elements.length != other1._elements.length) {
                return false;
            } else {
                // Compare element by element
                for (int i = 0; i < other0._elements.length; i++) {
                    
                    // Compare only checked elements if defined
                    if (!bCompareChecked || other0.hasElementCheckIndex(i) == true) {
                        if (!other0._elements[i].getValue().equals(other1._elements[i].getValue())) {
                            return false;
                        }
                    }
                }
            }
        } else if (other0._elements != null || other1._elements != null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Rebuilds a config from the JSON written by toObject(). The keys RootName, Description,
     * IndicatorOnly, ClassName, InstanceClass, Elements and DestinationPanel are all required, and
     * org.json getters throw JSONException when one is missing.
     */
    public static IndicatorConfig createFromObject(final JSONObject jsonObject)
            throws IndicatorException, JSONException
    {
        String v;
        IndicatorConfig config = null;
        int i;
        JSONArray elemsJson;
        IndicatorElement[] elements;
        
        v = jsonObject.getString("RootName");
        final String rootName = v;
        v = jsonObject.getString("Description");
        final String description = v;
        boolean bIndicatorOnly = jsonObject.getBoolean("IndicatorOnly");
        v = jsonObject.getString("ClassName");
        // Both class names go through normalizeClassName so names under the
        // "com.ralvevex.ChartPro." prefix resolve in the ChartProCommon package.
        v = normalizeClassName(v);
        final String _className = v;
        v = jsonObject.getString("InstanceClass");
        v = normalizeClassName(v);
        final String instanceClassName = v;
        elemsJson = jsonObject.getJSONArray("Elements");
        
        elements = new IndicatorElement[elemsJson.length()];
        
        // Each array item must be a JSON object, or the cast throws ClassCastException outside the
        // try below.
        for (i = 0; i < elemsJson.length(); i++) {
            elements[i] = IndicatorElement.fromJson((JSONObject) elemsJson.get(i));
        }
        
        String destinationPanel = jsonObject.getString("DestinationPanel");
        
        try
        {
            // The class needs a public no-arg constructor. Any Throwable here, including a
            // ClassCastException when the class is not an IndicatorConfig, becomes an
            // IndicatorException naming the class.
            Class ConformClass = Class.forName(_className);
            
            Constructor construct = ConformClass.getConstructor();
            
            config = (IndicatorConfig) construct.newInstance();
        } catch (Throwable e)
        {
            throw new IndicatorException("Cannot create IndicatorConfig of class: " + _className);
        }
        
        if (config == null) {
            return null;
        }
        
        // initialize() runs before the JSON values are assigned, so the loaded values win over its
        // defaults. updateDisplayList() runs last so the name reflects the loaded elements.
        config.initialize();
        
        config._rootName = rootName;
        config._description = description;
        config._elements = elements;
        config._indicatorOnly = bIndicatorOnly;
        config._instanceClassName = instanceClassName;
        config._destinationPanel = destinationPanel;
        config.updateDisplayList();
        
        return config;
    }
    
    /**
     * Serializes each config with toObject(). If one throws, the entries already put are returned
     * and the rest are left out; a null array yields an empty JSONArray.
     */
    public static JSONArray toObjectArray(IndicatorConfig[] configs)
    {
        JSONArray jsonArr = new JSONArray();
        
        try
        {
            for (int i = 0; i < configs.length; i++) {
                jsonArr.put(configs[i].toObject());
            }
        } catch (Throwable e)
        {
        }
        
        return jsonArr;
    }
    
    /**
     * Deep-copies the elements through copy() and copies the scalar fields. The index arrays,
     * _prefConfigs and _group come from the new instance's initialize(), not from this object.
     * _elements must be non-null, and an accessible no-arg constructor is required because
     * Class.newInstance propagates its checked exceptions.
     */
    public IndicatorConfig createCopy()  throws IllegalAccessException, InstantiationException
    {        
        Class confClass = getClass();
        IndicatorConfig copyConf = (IndicatorConfig) confClass.newInstance();
        copyConf.initialize();
        copyConf._name = this._name;
        copyConf._rootName = this._rootName;
        copyConf._description = this._description;
        copyConf._instanceClassName = _instanceClassName;
        copyConf._elements = new IndicatorElement[this._elements.length];
        for (int i = 0; i < _elements.length; i++) {
            copyConf._elements[i] = this._elements[i].copy();
        }
        copyConf._indicatorOnly = this._indicatorOnly;
        copyConf._destinationPanel = this._destinationPanel;
        
        // Regenerates _name from the copied elements, replacing the value copied above.
        copyConf.updateDisplayList();
        
        return copyConf;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (other != null && other instanceof IndicatorConfig) {
            return IndicatorConfig.compare(this, (IndicatorConfig) other, false);
        }
        
        return false;
    }
    
    public String getDescription()
    {
        return _description;
    }
    
    public String getDestinationPanel()
    {
        return _destinationPanel;
    }
    
    public IndicatorElement[] getElements()
    {
        return _elements;
    }
    
    public String getGroup()
    {
        return _group;
    }
    
    public String getInstanceClassName()
    {
        return _instanceClassName;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public Hashtable<Integer, PrefConfig> getPrefConfigs()
    {
        return _prefConfigs;
    }
    
    public String getRootName()
    {
        return _rootName;
    }
    
    public boolean isForIndicatorsOnly()
    {
        return _indicatorOnly;
    }
    
    protected void setDescription(String description)
    {
        this._description = description;
    }
    
    public void setDestinationPanel(String destinationPanel)
    {
        _destinationPanel = destinationPanel;
    }
    
    protected void setElementCheckIndexes(int[] indexes)
    {
        this._elementCheckIndexes = indexes;
    }
    
    protected void setElements(IndicatorElement[] elements)
    {
        _elements = elements;
    }
    
    public void setGroup(String group)
    {
        this._group = group;
    }
    
    protected void setInstanceClassName(String instanceClassName)
    {
        this._instanceClassName = instanceClassName;
    }
    
    protected void setIsForIndicatorsOnly(boolean indicatorOnly)
    {
        this._indicatorOnly = indicatorOnly;
    }
    
    protected void setName(String name)
    {
        _name = name;
    }
    
    protected void setPrefConfigs(Hashtable<Integer, PrefConfig> prefConfigs)
    {
        _prefConfigs = prefConfigs;
    }
    
    protected void setRootName(String rootName)
    {
        this._rootName = rootName;
    }
    
    /**
     * Writes exactly the fields createFromObject reads back. ClassName is the runtime subclass, so
     * loading reflects the same subclass. _name, _group, the index arrays and _prefConfigs are not
     * written, and _elements must be non-null.
     */
    public JSONObject toObject()
            throws JSONException
    {
        JSONObject jsonObj = new JSONObject();
        
        jsonObj.put("RootName", _rootName);
        jsonObj.put("Description", _description);
        jsonObj.put("IndicatorOnly", _indicatorOnly);
        jsonObj.put("ClassName", getClass().getName());
        jsonObj.put("InstanceClass", _instanceClassName);
        JSONArray elemJsonArr = new JSONArray();
        
        for (int i = 0; i < _elements.length; i++) {
            elemJsonArr.put(_elements[i].toJson());
        }
        
        jsonObj.put("Elements", elemJsonArr);
        
        jsonObj.put("DestinationPanel", _destinationPanel);
        
        return jsonObj;
    }
    
    /**
     * Refreshes display state; sub-classes may override to do more updating.
     */
    public void updateDisplayList()
    {
        updateName();
    }
    
    /**
     * Dynamically creates display name based on values of elements from _nameIndexes.
     */
    protected void updateName()
    {
        // Example: root "SMA" with _nameIndexes {0, 1} and element values 12 and 26 gives
        // "SMA(12,26)", and {0} gives "SMA(12)". An empty array gives "SMA" with no parentheses,
        // and null gives just the root. Every index must lie inside _elements.
        if (_nameIndexes != null) {
            StringBuilder strBuilder = new StringBuilder();
            
            strBuilder.append(_rootName);
            
            for (int i = 0; i < _nameIndexes.length; i++) {
                if (i == 0) {
                    strBuilder.append("(");
                } else {
                    strBuilder.append(",");
                }
                
                strBuilder.append(_elements[_nameIndexes[i]].getValue());
            }
            
            if (_nameIndexes.length > 0) {
                strBuilder.append(")");
            }
            
            _name = strBuilder.toString();
        } else {
            _name = _rootName;
        }
    }
}
