/*
 * Spinner adapter that shows three tool options. Each label comes from string resources and is
 * paired by position with an icon from a swappable list of three. The collapsed spinner shows only
 * the centred icon, while drop-down rows show both icon and label with extra vertical padding.
 * showToolsFor or setToolIcons chooses the icon set from a drawing's id or a drawing type.
 */
package app.chart.drawing;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Text labels use a different set of icons than the other drawings.
 */
public class ToolSpinnerAdapter extends ArrayAdapter {
	
	protected final int maxTools = 5;
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList iconIds;
	
	public ToolSpinnerAdapter(Context context) {
    	super(context, LayoutRes.toolSpinnerItem, new String[] {
			context.getResources().getString(StringIds.drawingOptionFirst), context.getResources().getString(StringIds.drawingOptionSecond), context.getResources().getString(StringIds.drawingOptionThird)
		});
    	
    	this.context = context;
    	inflater = LayoutInflater.from(context);
    	
    	// Starts with the line icon set; positions 0 to 2 must line up with the three labels
    	// passed to super.
    	iconIds = new ArrayList(Arrays.asList(new Integer[] { ColorIds2.lineOptionFirstIcon,
    			ColorIds2.lineOptionSecondIcon,
    			ColorIds2.lineOptionThirdIcon
  		}));
	}
	
	public void showToolsFor(ChartDrawing webDrawing) {
		// Id 5 gets the text icons; every other id, including unknown ones, gets the line icons.
		switch (webDrawing.id) {
			case 5: // Text label
				setToolIcons(DrawingType.Text);
				break;
			default:
				setToolIcons(DrawingType.Line);
		}
	}
	
	public void setToolIcons(DrawingType t) {
		// Replaces the whole list, and only views created after this call show the new icons.
		switch (t) {
			case Text:
				iconIds = new ArrayList(Arrays.asList(new Integer[] {
					ColorIds2.textOptionFirstIcon, ColorIds2.textOptionSecondIcon, ColorIds2.textOptionThirdIcon
				}));
				break;
			default:
				iconIds = new ArrayList(Arrays.asList(new Integer[] {
						ColorIds2.lineOptionFirstIcon, ColorIds2.lineOptionSecondIcon, ColorIds2.lineOptionThirdIcon
				}));
		}
	}
	
	protected View createItemView(int position, ViewGroup parent, boolean dropdownView) {
    	// A fresh view is inflated on every call; convertView is not reused.
    	View itemView = inflater.inflate(LayoutRes.toolSpinnerIconItem, parent, false);
    	
    	ImageView iconView = (ImageView)itemView.findViewById(ViewIds.toolSpinnerIcon);
    	iconView.setImageResource((Integer)iconIds.get(position));
    	
    	TextView textView = (TextView)itemView.findViewById(ViewIds.toolSpinnerLabel);
    	if (dropdownView) {
    		textView.setVisibility(View.VISIBLE);
    		textView.setText((CharSequence)getItem(position));
    	}
    	else {
    		// Hiding the label and centring the layout assumes the inflated root is a
    		// LinearLayout.
    		textView.setVisibility(View.GONE);
    		((LinearLayout)itemView).setGravity(Gravity.CENTER);
    	}
    	
    	return itemView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	View itemView = createItemView(position, parent, true);
    	
    	// 5 dp is added to the layout's own top and bottom padding; at density 2 that is 10 px
    	// each.
    	int padding = AppHelper.dpToPx(context, 5);
    	itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop() + padding, itemView.getPaddingRight(), itemView.getPaddingBottom() + padding);
    	
    	return itemView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, parent, false);
	}
}
