/*
 * Base row view for the hand-built settings screens. The constructor inflates a shared
 * title/summary layout into itself, fills its right panel and makes the whole row clickable. A
 * click calls the subclass's onActivated, for example the dialog in SingleChoicePreference. The
 * subclass reports a new value through notifyChange, which forwards it to the one registered
 * OnValueChangeListener together with this row, so the listener can tell rows apart by getKey.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.ColorIds2;
import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.ViewIds;

//##################################################################
// PreferenceItem
//##################################################################
public abstract class PreferenceItem extends LinearLayout {

	private OnValueChangeListener changeListener;
	/**
	 * Caller-chosen identifier, 0 until setKey is called; nothing here checks it for uniqueness.
	 */
	private int key;

	//---------------------------------------------------------
	// PreferenceItem()
	//---------------------------------------------------------
	public PreferenceItem(Context context) {
		
		super(context);
		// setupView runs inside the constructor, so inflateLayout and setRightPanelContent, both
		// overridable, execute before any subclass fields are initialised.
		setupView();
	}

	//---------------------------------------------------------
	// setupView()
	//---------------------------------------------------------
	private void setupView() {
	
		setOrientation(LinearLayout.VERTICAL);
		inflateLayout();
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			
				onActivated();
			}
		});
	}

	//---------------------------------------------------------
	// inflateLayout()
	// Inflate the preference layout
	//---------------------------------------------------------
	protected void inflateLayout() {
		
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Inflated with this as parent only for layout parameters, then added as this view's
		// child.
		LinearLayout ll = (LinearLayout)inflater.inflate(LayoutRes.preference, this, false);

		// The layout must contain a LinearLayout with id right_panel; subclasses fill it through
		// setRightPanelContent before the row is attached.
		LinearLayout rp = (LinearLayout)ll.findViewById(ViewIds.right_panel);
		
		setRightPanelContent(rp);
			
		addView(ll);
	}

	//=========================================================
	// Virtual Functions
	//=========================================================
	protected abstract void onActivated();

	//---------------------------------------------------------
	// notifyChange()
	//---------------------------------------------------------
	protected void notifyChange(Object newValue) {
		
		// With no listener set, changes are dropped silently.
		if (changeListener != null)
		
			changeListener.onValueChanged(this, newValue);
	}

	//---------------------------------------------------------
	// getKey()
	//---------------------------------------------------------
	public int getKey() {
		
		return key;
	}

	//---------------------------------------------------------
	// setKey()
	// A user defined key for this preference
	//---------------------------------------------------------
	public void setKey(int key) {
		
		this.key = key;
	}

	//---------------------------------------------------------
	// setOnPreferenceValueChangeListener()
	//---------------------------------------------------------
	public void setOnPreferenceValueChangeListener(OnValueChangeListener listener) {
		
		// Only one listener is kept: a later call replaces the earlier one, and null removes it.
		changeListener = listener;
	}

	//-----------------------------------------------------------
	// setRightPanelContent()
	// Sub classes can set up their own image to show in the right panel
	//-----------------------------------------------------------
	protected void setRightPanelContent(LinearLayout rp) {
		
		// The default content is a single icon drawable.
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(getResources().getDrawable(ColorIds2.right_panel_icon));
		rp.addView(imageView);
	}

	//---------------------------------------------------------
	// setSummary()
	// Sets the text below the main title
	//---------------------------------------------------------
	public void setSummary(String summary) {
		
		// The title and summary TextViews are found in the layout inflated by the constructor,
		// searched through this row's view tree on each call.
		TextView tv=(TextView)findViewById(ViewIds.summary);
		tv.setText(summary);
	}

	//---------------------------------------------------------
	// setTitle()
	//---------------------------------------------------------
	public void setTitle(String title) {
		
		TextView tv=(TextView)findViewById(ViewIds.title);
		tv.setText(title);
	}
	
	//##################################################################
	// Interface OnValueChangeListener
	//##################################################################
	public interface OnValueChangeListener {

		//#################################################################
		// onValueChanged()
		//#################################################################
		public void onValueChanged(PreferenceItem preference, Object newValue);
	}
}
