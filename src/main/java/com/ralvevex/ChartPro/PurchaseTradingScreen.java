/*
 * Purchase screen for the TRADING feature, giving PurchaseBase its layout id, the feature, and the
 * trading title and message strings.
 */
package com.ralvevex.ChartPro;

import billing.PurchaseBase;

import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;

public class PurchaseTradingScreen extends PurchaseBase {

    @Override
    protected int getLayoutId() {
        return 2131231078;
    }

    @Override
    protected FeatureRegistry.Feature getFeature() {
        return FeatureRegistry.Feature.TRADING;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.trading);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.trading_message);
    }

}
