/*
 * Purchase screen for the PREMIUM_YEARLY feature, giving PurchaseBase its layout id, the feature
 * and title and message strings; ChartProApp maps its four gated screen ids to this class.
 */
package com.ralvevex.ChartPro;

import billing.PurchaseBase;

import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;

public class PurchaseScreen extends PurchaseBase {

    @Override
    protected int getLayoutId() {
        return 2131231047;
    }

    @Override
    protected FeatureRegistry.Feature getFeature() {
        return FeatureRegistry.Feature.PREMIUM_YEARLY;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.advanced_features);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.advanced_message);
    }

}
