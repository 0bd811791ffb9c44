package com.ralvevex.ChartPro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run: Robolectric's own shadow of it keeps no tabs, which SymbolView needs. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Lets the real TabSpec run, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
