/*
 * Lets the user fetch a project by typing its token and confirming with the OK button or the Enter
 * key. Confirming starts a TokenDownloader, which calls TokenProjectManager.download off the main
 * thread while a progress dialog is shown. A result of 0 finishes with RESULT_OK. Any other result
 * goes through onBackPressed, which finishes with RESULT_CANCELED. onDestroy dismisses the dialog
 * if it is still showing.
 */
package com.calretor.domus3d360;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.calretor.domus3d360.project.TokenProjectManager;

/**
 * Lets the user download a project by entering its token.
 */
public class TokenActivity extends AppCompatActivity {

    private EditText tokenField;
    private Button okButton;
    private Button cancelButton;
    private ProgressDialog progressDialog;

    private TokenProjectManager tokenProjectManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        tokenProjectManager = new TokenProjectManager(this);
        tokenField = findViewById(R.id.token_field);
        tokenField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits only on key-down and is then consumed. On key-up the &&
                // short-circuits, so nothing is submitted and false is returned. Other keys are
                // left to the field.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        return event.getAction() == KeyEvent.ACTION_DOWN && submit();
                    default:
                        return false;
                }
            }
        });
        int options = tokenField.getImeOptions();
        // Adds the no-extract flag to the existing IME options, so the keyboard does not switch to
        // a full-screen editor in landscape.
        tokenField.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        okButton = findViewById(R.id.token_btn);
        cancelButton = findViewById(R.id.cancel_btn);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the Cancel button and the back key reach this method, so both report
        // RESULT_CANCELED before closing.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private boolean submit() {
        // Every submit starts a new task. Returning true tells the key listener that Enter was
        // handled.
        new TokenDownloader().execute(tokenField.getText().toString());
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog so it is not left attached to a destroyed activity.
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private class TokenDownloader extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(TokenActivity.this, getString(R.string.DOWNLOAD_TITLE), getString(R.string.PROJECT_DOWNLOADING));
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Result codes: 0 means the download succeeded, 1 means it failed, and -1 means the
            // token was missing or empty. For example, an empty field returns -1 without calling
            // the manager.
            if (params.length == 1 && params[0] != null && !params[0].isEmpty()) {
                return (tokenProjectManager.download(params[0])) ? 0 : 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Every non-zero result, including -1, is handled the same way, as a cancel.
            if (result == 0) {
                setResult(RESULT_OK);
                finish();

            }else {
                onBackPressed();
            }
        }
    }
}
