package com.ralvevex.ChartProCommon.Misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.KeyListener;
import android.widget.EditText;

import com.ralvevex.ChartProCommon.StringIds;

//##################################################################
// TextPreference
//##################################################################
public class TextPreference extends PreferenceItem {

	private String text;
	/**
	 * Limits what can be typed in the edit dialog. Null accepts any text.
	 */
	private KeyListener keyListener;

	//---------------------------------------------------------
	// TextPreference()
	//---------------------------------------------------------
	public TextPreference(Context context) {

		super(context);
	}

	//---------------------------------------------------------
	// onActivated()
	//---------------------------------------------------------
	@Override
	protected void onActivated() {

		final EditText edit = new EditText(getContext());
		if (keyListener != null)
			edit.setKeyListener(keyListener);
		if (text != null)
			edit.setText(text);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(edit);

		// The text is taken before listeners are told, so a listener that rejects it can put the
		// old text back with setText.
		builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setText(edit.getText().toString());
				notifyChange(getText());
			}
		});

		// Cancel just closes the dialog and keeps the earlier text.
		builder.setNegativeButton(StringIds.cancel, null);
		builder.create().show();
	}

	//---------------------------------------------------------
	// getText()
	//---------------------------------------------------------
	public String getText() {

		return text;
	}

	//---------------------------------------------------------
	// setText()
	// The text is shown as the summary
	//---------------------------------------------------------
	public void setText(String text) {

		this.text = text;
		setSummary(text);
	}

	//---------------------------------------------------------
	// setKeyListener()
	//---------------------------------------------------------
	public void setKeyListener(KeyListener keyListener) {

		this.keyListener = keyListener;
	}
}
