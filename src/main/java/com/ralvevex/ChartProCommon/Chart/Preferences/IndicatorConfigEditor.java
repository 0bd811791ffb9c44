/*
 * Lets the user edit the values of one indicator config and returns the edited config as JSON.
 * onCreate parses the config from the IndicatorConfig extra, swaps in a registry copy that keeps
 * the passed values, then builds one widget per element: a single-choice list for Enum and Color
 * elements, a digits-only text field otherwise, each under a header named by its PrefConfig.
 * onValueChanged checks text edits with the element's validator and reverts failures. The save
 * button writes widget values back and finishes with RESULT_OK; cancel and back finish with
 * RESULT_CANCELED, both carrying the copied panel state.
 */
package com.ralvevex.ChartProCommon.Chart.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralvevex.ChartProCommon.ColorIds;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.ElementType;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.EnumIndicatorElement;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfig;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorConfigRegistry;
import com.ralvevex.ChartProCommon.Chart.Indicators.Config.IndicatorElement;
import com.ralvevex.ChartProCommon.Misc.PreferenceActivityBase;
import com.ralvevex.ChartProCommon.Misc.PreferenceItem;
import com.ralvevex.ChartProCommon.Misc.SingleChoicePreference;
import com.ralvevex.ChartProCommon.Misc.TextPreference;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;
import com.ralvevex.ChartProCommon.Service.NetworkUtils;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class IndicatorConfigEditor extends PreferenceActivityBase implements PreferenceItem.OnValueChangeListener {

	/**
	 * After onCreate this is a registry copy holding the passed values, and saveAndFinish writes
	 * the widget values into its elements.
	 */
	private IndicatorConfig indicatorConfig;
	/**
	 * Passed through unchanged from the IndicatorConfigExtra extra into the result.
	 */
	private String extraConfig;
	/**
	 * Created in onCreate before any widget is built, and shared by every Color widget.
	 */
	private ColorChoices colorChoices;
	
	private void setupPreferences(){
		// Headers are added first, then each widget is added under the header with its PrefConfig
		// name.
		addUniquePreferences();
		createPreferenceWidgets();
	}
	
	/**
	 * Adds one header per distinct PrefConfig name in element order, e.g. names A, A, B give
	 * headers A and B, and returns those names.
	 */
	private ArrayList addUniquePreferences(){
		ArrayList uniquePrefArrays = new ArrayList();
		IndicatorElement []elems = indicatorConfig.getElements();
		for(int n= 0; n < elems.length; n++){
			// Element n and PrefConfig n describe the same setting, so both lists are read with
			// one index.
			String prefName = indicatorConfig.getPrefConfigs().get(n).name;
			if(!uniquePrefArrays.contains(prefName)){			
				addGroupHeader(prefName, prefName);
				uniquePrefArrays.add(indicatorConfig.getPrefConfigs().get(n).name);
			}
		}
		return uniquePrefArrays;
	}
	
	private void createPreferenceWidgets(){
		IndicatorElement []elems = indicatorConfig.getElements();
		
		for(int n=0; n < elems.length; n++){
			PreferenceItem pref;
			switch(elems[n].getType()){
			case Enum:
				EnumIndicatorElement em =(EnumIndicatorElement)elems[n];
				Object[] ary = em.getOptions();				
				pref = new SingleChoicePreference(this);
				((SingleChoicePreference)pref).setOptions(ary, em.getOptionNames());
				// Selects the option whose text equals the element's current value text; if none
				// matches, nothing is preselected.
				for(int c= 0; c< ary.length; c++){
					if(ary[c].toString().compareTo(elems[n].getValue().toString()) == 0){
						((SingleChoicePreference)pref).setSelectedItem(ary[c]);
						break;
					}
				}
				break;
    		case Color:    			    		
    			pref = new SingleChoicePreference(this);
    			((SingleChoicePreference)pref).setOptions(colorChoices.colors(), colorChoices.getNames());
    			((SingleChoicePreference)pref).setSelectedItem(elems[n].getValue());
    			break;
    		default:    			    			
    			pref = new TextPreference(this);	    			
    			// The digits key listener allows a sign only when the validator's allowsEmpty is
    			// true (false with no validator), and a decimal point for every type except Int.
    			PrefConfig config = indicatorConfig.getPrefConfigs().get(n);	    			
    			((TextPreference)pref).setText(elems[n].getValue().toString());
    			((TextPreference)pref).setKeyListener(new DigitsKeyListener((config.validator != null ) ? config.validator.allowsEmpty() : false, 
    					(elems[n].getType() == ElementType.Int) ? false : true));
    		}
			
			pref.setTitle(elems[n].getName());						
			// The key is the element index, which later finds the element, its PrefConfig and its
			// validator.
			pref.setKey(n);
			addPreference(pref, indicatorConfig.getPrefConfigs().get(n).name);
			pref.setOnPreferenceValueChangeListener(this);
		}
	}
	
	/**
	 * Ten fixed colors offered for Color elements, with localized names in the same order; two of
	 * them come from the app's color resources.
	 */
	class ColorChoices{
		private Context c;
		private Object []choices;
		private String []names;
					
		public ColorChoices(Context c){
			this.c = c;
			Object []colors = new Object[]
					{						
					Color.RED, 
					Color.GREEN, 
					Color.BLUE,
					c.getResources().getColor(ColorIds.customColor1),
					Color.WHITE, 
					Color.LTGRAY,
					Color.DKGRAY,
					Color.YELLOW, 
					c.getResources().getColor(ColorIds.customColor2),
					Color.MAGENTA
					};
			choices = colors;
			names = new String[choices.length];
			for(int n=0; n < names.length; n++){
				// The choices are boxed Integers, so toString followed by parseInt recovers the
				// color int for the name lookup.
				names[n] = colorName(Integer.parseInt(choices[n].toString()));
			}
		}		
		
		public String[] getNames(){
			return names;
		}
		
		public Object[] colors(){
			return choices;
		}
		
		/**
		 * Maps a color int to its localized name; the two resource colors are checked under
		 * default because runtime values cannot be case labels, and an unknown color gives null.
		 */
		public String colorName(int colorCode){
			switch(colorCode){
			case Color.RED:
				return c.getResources().getString(StringIds.colorRed);
			case Color.GREEN:
				return c.getResources().getString(StringIds.colorGreen);
			case Color.BLUE:
				return c.getResources().getString(StringIds.colorBlue);
			case Color.WHITE:
				return c.getResources().getString(StringIds.colorWhite);
			case Color.LTGRAY:
				return c.getResources().getString(StringIds.colorLightGray);
			case Color.DKGRAY:
				return c.getResources().getString(StringIds.colorDarkGray);
			case Color.YELLOW:
				return c.getResources().getString(StringIds.colorYellow);
			case Color.MAGENTA:
				return c.getResources().getString(StringIds.colorMagenta);
			default:
				if(colorCode == c.getResources().getColor(ColorIds.customColor1))
					return c.getResources().getString(StringIds.customColor1Name);
				if(colorCode == c.getResources().getColor(ColorIds.customColor2))
					return c.getResources().getString(StringIds.customColor2Name);
			}			
			return null;
		}
	}
	
	private void saveAndFinish(){
		// The result starts from the panel state of the launching intent.
		Intent i = PreferenceIntents.copyPanelState(getIntent());
		IndicatorElement []elems = indicatorConfig.getElements();
		// Each widget's key is its element index, so the element type picks how its value is read
		// back: the selected item for Enum and Color, parsed text for Number and Int; other types
		// keep their values.
		for(PreferenceItem pref : (Collection<PreferenceItem>) listPreferences()){
			switch(elems[pref.getKey()].getType()){
			case Enum:
			case Color:
				elems[pref.getKey()].setValue(((SingleChoicePreference)pref).getSelectedItem());
				break;
			case Number:
				elems[pref.getKey()].setValue(NetworkUtils.parseDouble(((TextPreference)pref).getText()));
				break;
			case Int:
				elems[pref.getKey()].setValue(NetworkUtils.parseInt(((TextPreference)pref).getText()));
			}
		}
		
		try {
			// A serialization failure is only logged, and the result then lacks the config extra.
			i.putExtra("IndicatorConfig", indicatorConfig.toObject().toString());
		} catch (Throwable t) {					
			t.printStackTrace();
		}
		// The extra config is returned only when one came in.
		if(extraConfig != null){
			i.putExtra("IndicatorConfigExtra", extraConfig);
		}
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	@Override
    public void onValueChanged(PreferenceItem preference, Object newValue) {
		// With no validator, every edit is accepted.
		boolean ret = true;
		// Only text fields are validated, since choice widgets can only offer listed values.
		if(preference instanceof TextPreference){
			PrefValidator config = indicatorConfig.getPrefConfigs().get(preference.getKey()).validator;
			if(config != null){
				try{
					ret = config.isValid(newValue);
				}catch(Throwable t){
					// Unparsable input counts as invalid
					ret = false;
				}
			}
			
			// Rejected input is replaced by the element's stored value, e.g. typing 0 against
			// IntPref's default 1 to 999 shows the toast and restores the old text; elements
			// change only in saveAndFinish.
			if(!ret){
				Toast.makeText(this, getResources().getString(StringIds.invalidValue), Toast.LENGTH_LONG).show();
				((TextPreference)preference).setText(indicatorConfig.getElements()[preference.getKey()].getValue().toString());
			}
		}
    }

	@Override
	public void onBackPressed() {
		// Cancelling returns only the panel state, so no edits leave this screen.
		Intent i = PreferenceIntents.copyPanelState(getIntent());
    	setResult(Activity.RESULT_CANCELED, i);
    	finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.indicatorConfigEditor);
		initContainer(ViewIds.preferenceContainer);
		
		// Must exist before setupPreferences, which reads it for Color widgets.
		colorChoices = new ColorChoices(this);		
		
		String configStr = getIntent().getStringExtra("IndicatorConfig");				
		try{
			indicatorConfig = IndicatorConfig.createFromObject(new JSONObject(configStr));
		}catch(Throwable t){
			// The config stays unset when the extra can't be parsed
		}
		extraConfig = getIntent().getStringExtra("IndicatorConfigExtra");
		
		// Work on a copy of the registered config, carrying over the passed values.
		try {
			// If the lookup or copy fails, the error is logged and the parsed config is kept as
			// is.
			IndicatorConfig newConfig = IndicatorConfigRegistry.getInstance().findConfigByRootName(indicatorConfig).createCopy();
			// The element arrays may differ in size.
			for(int n=0; n < indicatorConfig.getElements().length && n < newConfig.getElements().length; n++){
				// Values copy by position, e.g. 3 passed values into a 4-element copy fill the
				// first three and leave the fourth at its registered value.
				newConfig.getElements()[n].setValue(indicatorConfig.getElements()[n].getValue());
			}
			indicatorConfig = newConfig;
		} catch (Throwable e) {
			e.printStackTrace();
		}					
		
		ToolbarPanel toolbar = getAdsManager();
		toolbar.setBackVisible(true);
		toolbar.setTitle(indicatorConfig.getDescription());
				
		// The backButtonId button saves and returns, while the cancel button acts like the back
		// key.
		Button b = (Button)findViewById(ViewIds.backButtonId);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				saveAndFinish();
			}					
		});
		b = (Button)findViewById(ViewIds.cancelButton);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onBackPressed();			
			}					
		});
		
		// Widgets are built last, after the config has been replaced by the registry copy.
		setupPreferences();	
	}

}
