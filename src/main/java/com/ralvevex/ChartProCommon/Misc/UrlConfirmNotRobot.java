/*
 * Shows a page in a WebView so the user can pass a check there, then saves the resulting cookies
 * for a data provider. When a finished page's URL starts with origUrl, ignoring case, the cookie
 * string for that URL is stored in ChartManager under providerName and the activity closes. With
 * "silent" set, this happens on the first finished page.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.Service.ChartManager;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

public class UrlConfirmNotRobot extends BaseAdActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(LayoutRes.urlConfirmNotRobot);
    this.getSupportActionBar().setTitle(StringIds.confirmNotRobotTitle);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    final String url = this.getIntent().getStringExtra("url");
    final String origUrl = this.getIntent().getStringExtra("origUrl");
    final String providerName = this.getIntent().getStringExtra("providerName");
    final boolean silent = this.getIntent().getBooleanExtra("silent", false);
    WebView wv = (WebView) this.findViewById(ViewIds.confirmWebView);

    wv.getSettings().setBuiltInZoomControls(true);
    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    wv.getSettings().setSupportZoom(true);
    wv.getSettings().setUseWideViewPort(true);
    wv.getSettings().setLoadWithOverviewMode(true);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // store the cookies once the original page is reached (or at once when silent)
        if (silent || url.toLowerCase().indexOf(origUrl.toLowerCase()) == 0) {
          String userCookie = CookieManager.getInstance().getCookie(url);

          // Stores the cookie string for that page under the provider name. CookieManager gives
          // null when that URL has no cookies.
          ChartManager.getInstance().setValue(providerName, userCookie);
          UrlConfirmNotRobot.this.finish();
        }
      }
    });
    // Loading starts only after the client is set, so the finish of the first page is already
    // observed.
    wv.loadUrl(url);
  }
}
