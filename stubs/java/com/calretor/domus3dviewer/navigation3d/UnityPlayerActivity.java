package com.calretor.domus3dviewer.navigation3d;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * STAND-IN, not the real viewer: the Unity 3D navigation player, which walks through the project's navigation data,
 * is a separate engine that can't be had here. This plain activity takes the same "path" extra
 * and shows it, so the app's screens can open it.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName() + "\n" + getIntent().getStringExtra("path"));
        setContentView(text);
    }
}
