/*
 * Lets the user sign in or out, depending on the ACTION extra of the launching intent. Signing out
 * clears the stored login in Preferences and returns RESULT_OK at once, without ever showing a
 * layout. Signing in shows a form whose login button joins username and password and hands them to
 * a background task. That task calls RESTinterrogations.login off the UI thread. Back on the UI
 * thread it either reports failure and leaves the form open, or stores the credentials and token,
 * requests a sync and closes with RESULT_OK.
 */
package com.calretor.domus3d360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calretor.domus3d360.cloudServices.RESTinterrogations;
import com.calretor.domus3d360.dataPersistence.Preferences;

/**
 * This class represents the activity where the user can log in
 *
 * How to use this activity:

 Intent intent = new Intent(this, LoginActivity.class);
 intent.putExtra(LoginActivity.ACTION, LoginActivity.ACTION_SIGNIN); // LoginActivity.ACTION_SIGNOUT
 this.startActivityForResult(intent, 0);

 */
public class LoginActivity extends AppCompatActivity{

    /**
     * Intent extra key read in onCreate; its value is expected to be ACTION_SIGNIN or
     * ACTION_SIGNOUT.
     */
    public static final String ACTION = "action";
    public static final String ACTION_SIGNIN = "signin";
    public static final String ACTION_SIGNOUT = "signout";

    private Button loginButton, cancelButton;
    private EditText username, password;

    private Preferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new Preferences(this);
        // The launching intent must carry the ACTION extra; any value other than ACTION_SIGNOUT
        // falls through to the login form.
        if (getIntent().getStringExtra(ACTION).equals(ACTION_SIGNOUT)) {
            preferences.logout();
            Toast.makeText(this, getString(R.string.LOGOUT_SUCCESSFUL), Toast.LENGTH_LONG).show();
            Log.d("LOGIN_ACTIVITY", "Logout successful");
            setResult(RESULT_OK);
            onBackPressed();
        }
        else {
            setContentView(R.layout.activity_login);
            username = findViewById(R.id.login_username);
            password = findViewById(R.id.login_password);
            loginButton = findViewById(R.id.login_btn);
            cancelButton = findViewById(R.id.cancel_btn);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The credentials travel as one string joined by a colon, for example "user"
                    // and "pw1" give "user:pw1".
                    String authString = username.getText().toString() + ":" + password.getText().toString();
                    new loginExecuter().execute(authString);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving through back without a setResult call gives the caller
                    // RESULT_CANCELED.
                    LoginActivity.this.onBackPressed();
                }
            });
        }
    }

    private class loginExecuter extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... authString) {
            // Any call without exactly one non-empty argument counts as a failed login, which
            // onPostExecute reports through the null result.
            if (authString.length != 1 || authString[0] == null || authString[0].isEmpty())
                return null;
            else
                return RESTinterrogations.login(authString[0]);
        }
        @Override
        protected void onPostExecute(String token) {
            if (token == null) {
                Toast.makeText(LoginActivity.this, getString(R.string.LOGIN_FAILED), Toast.LENGTH_LONG).show();
                Log.d("LOGIN_ACTIVITY", "Login failed");
            }
            else {
                // The fields are read again here on the UI thread, and the credentials and token
                // are both stored before the private sync is forced.
                preferences.setLogin(username.getText().toString(), password.getText().toString());
                preferences.setAuthentication(token);
                preferences.forceRemotePrivateSync();
                Toast.makeText(LoginActivity.this, getString(R.string.LOGIN_SUCCESSFUL), Toast.LENGTH_LONG).show();
                Log.d("LOGIN_ACTIVITY", "Login successful");
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

}
