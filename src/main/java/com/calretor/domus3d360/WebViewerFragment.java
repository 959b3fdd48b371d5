/*
 * Shows a web page in a WebView set up from the fragment arguments. create packs the URL and four
 * option flags into a Bundle passed to setArguments, so they are kept when the framework recreates
 * the fragment. onCreateView reads them back, installs default web and chrome clients, applies the
 * flags to the WebView settings and loads the URL if one is present.
 */
package com.calretor.domus3d360;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewerFragment extends Fragment {

    /**
     * Bundle keys shared by create and onCreateView.
     */
    private static final String URL_TO_OPEN = "url_to_open";
    private static final String JAVASCRIPT = "javascript";
    private static final String OVERVIEW = "overview";
    private static final String FILES = "files";
    private static final String VIEWPORT = "viewport";


    public WebViewerFragment() {
    }

    public static WebViewerFragment create(String url, boolean javascriptEnable, boolean overviewEnable, boolean filesEnable, boolean viewportEnable) {
        Bundle bundle = new Bundle();
        bundle.putString(URL_TO_OPEN, url);
        // options
        bundle.putBoolean(JAVASCRIPT, javascriptEnable);
        bundle.putBoolean(OVERVIEW, overviewEnable);
        bundle.putBoolean(FILES, filesEnable);
        bundle.putBoolean(VIEWPORT, viewportEnable);

        WebViewerFragment wvf = new WebViewerFragment();
        wvf.setArguments(bundle);
        return wvf;
    }

    /**
     * Builds the fragment with JavaScript, overview mode, file access and wide viewport all turned
     * off.
     */
    public static WebViewerFragment create(String url) {
        return create(url, false, false, false, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_viewer, container, false);
        Bundle arguments = getArguments();


        // The fragment must be built through create. A fragment made with the bare constructor has
        // no arguments, and this read would then fail.
        String url = arguments.getString(URL_TO_OPEN);

        Log.d("WEB_VIEW_ACTIVITY", "url: " + url);

        WebView webView = view.findViewById(R.id.fragment_webViewer_webView);

        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // The FILES flag controls four access settings together. The two file-URL settings are
        // applied only from API 16, where those setters exist.
        webView.getSettings().setAllowFileAccess(arguments.getBoolean(FILES));
        webView.getSettings().setAllowContentAccess(arguments.getBoolean(FILES));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(arguments.getBoolean(FILES));
            webView.getSettings().setAllowUniversalAccessFromFileURLs(arguments.getBoolean(FILES));
        }
        // The OVERVIEW and VIEWPORT flags control page zoom and layout width. JAVASCRIPT turns
        // script execution on or off.
        webView.getSettings().setLoadWithOverviewMode(arguments.getBoolean(OVERVIEW));
        webView.getSettings().setUseWideViewPort(arguments.getBoolean(VIEWPORT));
        webView.getSettings().setJavaScriptEnabled(arguments.getBoolean(JAVASCRIPT));

        // With no URL, the WebView stays blank.
        if (url != null)
            webView.loadUrl(url);

        return view;
    }
}
