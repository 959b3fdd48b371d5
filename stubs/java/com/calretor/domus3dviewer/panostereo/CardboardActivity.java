package com.calretor.domus3dviewer.panostereo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * STAND-IN, not the real viewer: the Cardboard stereo panorama viewer, which shows a virtual tour in a headset,
 * is a separate engine that can't be had here. This plain activity takes the same "path" extra
 * and shows it, so the app's screens can open it.
 */
public class CardboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName() + "\n" + getIntent().getStringExtra("path"));
        setContentView(text);
    }
}
