/*
 * Shows the web page named by a string resource in an embedded WebView with JavaScript enabled.
 */
package com.calsator.catapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsator.catapp.R;

public class WebsiteFragment extends Fragment {

  /**
   * Public so other code can reach the browser. It is null until onCreateView runs.
   */
  public WebView mBrowser;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_website, container, false);
    mBrowser = rootView.findViewById(R.id.webkit);
    mBrowser.loadUrl(getString(R.string.web));
    mBrowser.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps followed links inside this WebView instead of passing them to a
    // browser app.
    mBrowser.setWebViewClient(new WebViewClient());
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
}
