/*
 * Runs an OAuth authorization-code login inside a WebView and returns the code to the calling
 * activity. onCreate reads the login URL, client id and redirect URI from the intent, builds the
 * authorization URL and loads it. Every navigation is passed to handleRedirect, which ends the
 * activity with the code once the page moves to the redirect URI. Any other URL keeps loading in
 * the same WebView.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;

public class OAuthLoginActivity extends BaseAdActivity {
  private String redirectUri;

  private String buildAuthUrl(String serviceUrl, String redirectUri, String clientId) {
    // Asks for an authorization code for the given client. The redirect URI and client id are
    // percent-encoded, while the service URL is prepended as given.
    return (serviceUrl + "?redirect_uri=" + Uri.encode(redirectUri) + "&client_id=" + Uri.encode(clientId) + "&response_type=code");
  }

  protected void returnResult(String result) {
    Intent it = new Intent();

    // The code is returned under "ActivityResult" with RESULT_OK, and the activity closes.
    it.putExtra("ActivityResult", result);
    this.setResult(Activity.RESULT_OK, it);
    this.finish();
  }

  protected boolean handleRedirect(String url) {
    // A URL counts only if it begins with the redirect URI and contains "code" anywhere; the
    // result is that URL's "code" query value.
    if (!url.startsWith(redirectUri))
      return (false);

    if (url.indexOf("code") < 0)
      return (false);

    Uri redirectUri = Uri.parse(url);
    String code = redirectUri.getQueryParameter("code");

    this.returnResult(code);
    return (true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(LayoutRes.oauthLogin);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.setTitle(StringIds.oauthLoginTitle);
    redirectUri = this.getIntent().getStringExtra("redirectUri"); 
    
    final String clientId = this.getIntent().getStringExtra("clientId");
    final String loginUrl = this.getIntent().getStringExtra("loginUrl");
    WebView wv = (WebView) this.findViewById(ViewIds.oauthWebView);
    
    wv.getSettings().setBuiltInZoomControls(true);
    wv.getSettings().setPluginState(WebSettings.PluginState.ON); 
    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    wv.getSettings().setSupportZoom(true);
    wv.getSettings().setUseWideViewPort(true);
    wv.getSettings().setLoadWithOverviewMode(true);
    wv.getSettings().setDomStorageEnabled(true);
    wv.getSettings().setJavaScriptEnabled(true);    
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true in both branches keeps navigation inside this WebView: ordinary URLs are
        // loaded here, and a redirect ends the activity instead.
        if (!OAuthLoginActivity.this.handleRedirect(url))
          view.loadUrl(url);
        return (true);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
        Uri url = request.getUrl();
        
        if (!OAuthLoginActivity.this.handleRedirect(url.toString()))
          wv.loadUrl(url.toString());
        return (true);
      }
    });

    // redirectUri is set before loading starts, since handleRedirect compares every navigation
    // against it.
    wv.loadUrl(this.buildAuthUrl(loginUrl, this.redirectUri, clientId));
  }
}
