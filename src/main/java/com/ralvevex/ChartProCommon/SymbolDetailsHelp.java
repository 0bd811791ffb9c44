/*
 * Activity that only shows the symbol details help layout, opened by the help button on that
 * screen.
 */
package com.ralvevex.ChartProCommon;

import android.os.Bundle;

import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;

public class SymbolDetailsHelp extends BaseAdActivity {

	
	@Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.symbol_details_h);
    }	
}
