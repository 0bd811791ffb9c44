/*
 * Shows one news item passed in through intent extras: the title as plain text, the description
 * rendered from HTML, and a tappable link line built from a string resource when a link is
 * present. When there is no link, the link line is hidden instead.
 */
package com.ralvevex.ChartProCommon.News;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;

/**
 * This activity shows the news details.
 */

public class NewsDescription extends BaseAdActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setAppName("NewsDescription");
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.Q);
        String title = getIntent().getStringExtra("newsTitle");
        String description = getIntent().getStringExtra("newsDescription");
        String link = getIntent().getStringExtra("newsLink");

        // Set title and description
        TextView txt = (TextView)findViewById(ViewIds.J3);
        txt.setText(title);
        txt = (TextView)findViewById(ViewIds.H3);
        txt.setText(Html.fromHtml(description));

        txt = (TextView)findViewById(ViewIds.I3);
        if (link != null && link.length() > 0)
        {
            // Double quotes are added unless the link already starts with one. For example, a bare
            // URL becomes the same URL wrapped in quotes, and that replaces every "#link#" in the
            // resource string before it is rendered as HTML.
            if (!link.startsWith("\""))
                link = "\"" + link + "\"";
            txt.setText(Html.fromHtml(getResources().getString(StringIds.c5).replace(
                    "#link#", link)));
            // Without LinkMovementMethod the anchors in the rendered HTML would show but would not
            // react to taps.
            txt.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            // GONE removes the line from the layout, so an item with no link leaves no empty row.
            txt.setVisibility(View.GONE);
        }

    }
}
