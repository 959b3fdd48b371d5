/*
 * Shows the build's version on the credits screen by filling the VERSION string resource with the
 * version name and the version code prefixed with a zero.
 */
package com.calretor.domus3d360;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class CreditsActivity extends AppCompatActivity
{

    String versionName =BuildConfig.VERSION_NAME;
    int versionCode = BuildConfig.VERSION_CODE;
    /**
     * The prefix is a literal "0", so code 17 gives "017" and code 100 would give "0100".
     */
    String versionBuild = "0" + versionCode;

   @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        TextView creditsVersion = findViewById(R.id.creditsVersion);
        creditsVersion.setText(getString(R.string.VERSION,versionName,versionBuild));
    }



}
