package com.calretor.domus3d360;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

public class WebViewerActivity extends AppCompatActivity {

    /**
     * Extra keys under which callers pass the URL prefix and the address without its prefix.
     */
    public static final String KEY_CONNECTION_MODE = "connection_mode";
    public static final String KEY_URL = "connection_url";

    /**
     * Prefixes to pass under KEY_CONNECTION_MODE. They are prepended unchanged to the address.
     */
    public static final String CONNECTION_MODE_FILE = "file://";
    public static final String CONNECTION_MODE_HTTP = "http://";
    public static final String CONNECTION_MODE_HTTPS = "https://";

    /**
     * Keys of the boolean option extras, forwarded to WebViewerFragment.create.
     */
    public static final String JAVASCRIPT = "javascript";
    public static final String OVERVIEW = "overview";
    public static final String FILES = "files";
    public static final String VIEWPORT = "viewport";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        Intent intent = getIntent();
        // get the arguments
        String connectionMode = intent.getStringExtra(KEY_CONNECTION_MODE);
        String connectionUrl = intent.getStringExtra(KEY_URL);

        // get the options
        boolean javascriptEnable = intent.getBooleanExtra(JAVASCRIPT, false);
        boolean overviewEnable = intent.getBooleanExtra(OVERVIEW, false);
        boolean filesEnable = intent.getBooleanExtra(FILES, false);
        boolean viewportEnable = intent.getBooleanExtra(VIEWPORT, false);

        // If either part is missing, both are cleared, so a half-built URL such as a prefix alone
        // or an address with no prefix is never passed on.
        if (connectionMode == null || connectionUrl == null) {
            connectionMode = "";
            connectionUrl = "";
        }

        FragmentManager fm = getSupportFragmentManager();
        // Replaces whatever is in the container with a new fragment built from the joined URL and
        // the options.
        fm.beginTransaction()
                .replace(R.id.activity_webViewer_fragmentContainer,
                        WebViewerFragment.create(connectionMode + connectionUrl,
                                                javascriptEnable, overviewEnable, filesEnable, viewportEnable))
                .commit();

        Log.d("WEBVIEW", connectionMode + connectionUrl);

        // show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
