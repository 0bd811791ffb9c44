/*
 * Shows one row per feature package from FeatureRegistry, with an HTML-formatted title and
 * description. A package not yet purchased gets the registry's status label and a buy button. The
 * button opens the item's target activity and closes this screen. A purchased package shows a
 * purchased status in its own color, and its button is hidden.
 */
package com.ralvevex.ChartProCommon;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.FeatureRegistry;
import com.ralvevex.ChartProCommon.Misc.ScreenMenuItem;

import java.util.List;

public class PurchasePackagesScreen extends BaseAdActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_packages_screen);

        getAdsManager().setTitleRes(R.string.purchase_packages_title);
        getAdsManager().setBackVisible(true);

        LayoutInflater li = LayoutInflater.from(this);
        ViewGroup content = (ViewGroup)findViewById(R.id.packages_container);

        // Rows are appended to the container in the order getFeatures returns them.
        for (final ScreenMenuItem item : (List<ScreenMenuItem>) FeatureRegistry.instance.getFeatures()) {
            View newItem = li.inflate(R.layout.purchase_package_item, content, false);
            TextView key = (TextView)newItem.findViewById(R.id.package_title);

            key.setText(Html.fromHtml(item.getKey()));

            TextView label = (TextView)newItem.findViewById(R.id.package_description);

            label.setText(Html.fromHtml(item.getLabel()));

            TextView status = (TextView)newItem.findViewById(R.id.package_status);
            View buyButton = newItem.findViewById(R.id.buy_button);

            // Both the purchase check and the status label are keyed by the item's screen.
            if (!FeatureRegistry.instance.isPurchased(item.getScreen())) {
                status.setText(FeatureRegistry.instance.getLabel(item.getScreen()));
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PurchasePackagesScreen.this, item.getTarget());

                        PurchasePackagesScreen.this.startActivity(intent);
                        // Finishing after starting the target means back from the target does not
                        // return to this list.
                        PurchasePackagesScreen.this.finish();
                    }
                });
            } else {
                status.setText(R.string.package_purchased);
                status.setTextColor(getResources().getColor(R.color.purchased_text));
                buyButton.setVisibility(View.GONE);
            }
            content.addView(newItem);
        }
    }
}
