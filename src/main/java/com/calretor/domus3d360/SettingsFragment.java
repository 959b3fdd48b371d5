/*
 * Settings screen whose controls are bound to SettingsPreferences: each control stores its value
 * as soon as it changes, and updateSettings reads every value back into the controls. onCreateView
 * first wires the listeners in setSettings and then fills the controls. onResume and a successful
 * login result refresh them again. Changes to the list order are also pushed to the host through
 * OnGuiUpdateListener, which onAttach sets up before the view is built. The screen also offers
 * clearing the local cache after a confirmation, a feedback e-mail and the credits screen.
 */
package com.calretor.domus3d360;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.domus3d360.dataPersistence.Preferences;
import com.calretor.domus3d360.dataPersistence.SettingsPreferences;

public class SettingsFragment extends Fragment {

    private TextView login;
    private Switch switchNavigationJoystick, shareUsageStatistics, customShader;
    private RadioGroup orderBy;
    private SeekBar navigationSpeed;
    private TextView navigationSpeedDescription;
    private TextView clearCache;
    private TextView feedback;
    private TextView credits;

    private SettingsPreferences preferences;
    private OnGuiUpdateListener listener;

    /**
     * Request code that marks results coming back from LoginActivity.
     */
    private static final int LOGIN_RESULT = 1;
    /**
     * Highest value of the quality seek bar, which therefore has three steps: 0, 1 and 2.
     */
    private static final int MAX_NAVIGATION_SPEED = 2;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Must be created before setSettings and updateSettings, which both read it.
        preferences = new SettingsPreferences(getContext());
        // set ui
        login = view.findViewById(R.id.settings_login);
        orderBy = view.findViewById(R.id.settings_orderby);
        navigationSpeed = view.findViewById(R.id.settings_navigation_speed);
        navigationSpeedDescription = view.findViewById(R.id.settings_navigation_speedDescription);
        switchNavigationJoystick = view.findViewById(R.id.settings_navigation_switchJoystick);
        customShader = view.findViewById(R.id.settings_navigation_customShader);
        shareUsageStatistics = view.findViewById(R.id.settings_share_stats);
        clearCache = view.findViewById(R.id.settings_clearCache);
        feedback = view.findViewById(R.id.settings_feedback);
        credits = view.findViewById(R.id.settings_credits);

        // set preference and listener
        setSettings();

        // read the preference to set the interface
        updateSettings();
        return view;
    }

    /**
     * Refreshes the controls when the screen comes back, for example after returning from another
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGuiUpdateListener) {
            listener = (OnGuiUpdateListener) context;
        }else {
            // Fallback used when the host does not implement the listener: order changes are
            // reported with a log line and a toast instead of failing on a null listener.
            listener = new OnGuiUpdateListener() {
                private void showError() {
                    Log.e("SettingsFragment", "Context should implements the listener!");
                    Toast.makeText(getActivity(), "Context should implements the listener!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void setOrder(SettingsPreferences.Order order) {
                    showError();
                }
            };
        }

    }

    /**
     * Only a RESULT_OK from the login request triggers a refresh, which switches the label between
     * sign-in and sign-out. All other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    updateSettings();
                }
                break;
            default:
        }
    }

    /**
     * Set the listeners of the fragment to store the preferences
     */
    private void setSettings() {
        // set the listener
        listener.setOrder(preferences.getLocalOrder());
        // The stored order was just sent to the host. From here on, each change of radio button
        // stores the new order and forwards it. Because this listener is set before updateSettings
        // runs, the check() made there also fires it, which stores the same order again.
        orderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Starts from the stored order, so an unexpected button id leaves the order as it
                // was.
                SettingsPreferences.Order order =  preferences.getLocalOrder();
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.settings_order_date:
                        order = SettingsPreferences.Order.DATE;
                        break;
                    case R.id.settings_order_recent:
                        order = SettingsPreferences.Order.RECENT;
                        break;
                    case R.id.settings_order_popular:
                        order = SettingsPreferences.Order.POPULAR;
                        break;
                    default:
                        break;
                }
                preferences.setLocalOrder(order);
                listener.setOrder(order);
            }
        });

        // The maximum must be set before updateSettings calls setProgress. Otherwise the bar would
        // use the default range and stored values 0 to 2 would sit near its start.
        navigationSpeed.setMax(MAX_NAVIGATION_SPEED);
        // The label is set from the stored value now, because setProgress in updateSettings fires
        // the listener only if the progress actually changes.
        setProgressbarDescription(preferences.getNavigationQuality());
        navigationSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores every change, whether it comes from the user or from code, since fromUser
                // is not checked.
                preferences.setNavigationQuality(progress);
                setProgressbarDescription(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Click listeners are used instead of checked-change listeners, so the setChecked calls in
        // updateSettings do not write the values back.
        switchNavigationJoystick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setSwitchJoystick(switchNavigationJoystick.isChecked());
            }
        });

        customShader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setCustomShader(customShader.isChecked());
            }
        });

        // The statistics switch is hidden, but it is still wired and refreshed like the others.
        shareUsageStatistics.setVisibility(View.GONE);
        shareUsageStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShareUsageStats(shareUsageStatistics.isChecked());
            }
        });

        // Local data
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. On yes it deletes the database, clears Preferences
                // and then refreshes the controls so they show what SettingsPreferences now
                // returns.
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.CLEAR_SERVER_CACHE))
                        .setMessage(getString(R.string.CLEAR_SERVER_CACHE_CONFIRM))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearApplicationData();
                                // clear the preference
                                new Preferences(getContext()).clear();
                                updateSettings();
                                Toast.makeText(getActivity(), getString(R.string.CACHE_DELETED), Toast.LENGTH_SHORT).show();
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Feedback
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // construct the email address
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getString(R.string.MAIL_DEST)));
                // Add the message.
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EMAIL_PROJECT_SUBJECT,
                        getString(R.string.app_name)));
                // Three newlines come before the signature and app name, leaving empty lines above
                // them for the user's message.
                intent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n\n%s",
                        getString(R.string.MAIL_SIGNATURE) + " " + getString(R.string.app_name)));
                startActivity(intent);
            }
        });

        // show credits
        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreditsActivity.class));
            }
        });
    }

    /**
     * Show in the GUI a description of @progess
     * @param progress select value of the {@link this.navigationSpeed}
     */
    private void setProgressbarDescription(int progress) {
        // Maps the three seek bar steps to labels: 0 is low, MAX_NAVIGATION_SPEED (2) is high, and
        // any other value, in practice 1, is medium.
        switch (progress) {
            case 0:
                navigationSpeedDescription.setText(getString(R.string.LOW_QUALITY));
                break;

            case MAX_NAVIGATION_SPEED:
                navigationSpeedDescription.setText(getString(R.string.HIGHT_QUALITY));
                break;

            default:
                navigationSpeedDescription.setText(getString(R.string.MEDIUM_QUALITY));
                break;
        }
    }

    /**
     * Read from the preference area the values of each option and update the GUI.
     * Needed to refresh the GUI when the focus is is obtained.
     */
    private void updateSettings() {
        // Is the user logged?
        if (preferences.isLogged()) {
            // Logged in: the label offers sign-out, and LoginActivity is started with the action
            // extra set to "signout".
            login.setText(getString(R.string.ACCOUNT_SIGNOUT));
            // set the listener to start the logout activity
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class)
                                                    .putExtra("action", "signout"), LOGIN_RESULT);
                }
            });
        }else {
            // Not logged in: the same LoginActivity is started with the action extra "signin".
            login.setText(getString(R.string.ACCOUNT_LOGIN));
            // set the listener to start the login/subscrive activity
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class)
                                                    .putExtra("action", "signin"), LOGIN_RESULT);
                }
            });
        }

        // Calling check() here fires the order listener set in setSettings.
        switch (preferences.getLocalOrder()) {
            case DATE:
                orderBy.check(R.id.settings_order_date);
                break;
            case RECENT:
                orderBy.check(R.id.settings_order_recent);
                break;
            case POPULAR:
                orderBy.check(R.id.settings_order_popular);
                break;
            default:
                break;
        }

        // This may fire the seek bar listener, which stores the same value and updates the label.
        navigationSpeed.setProgress(preferences.getNavigationQuality());
        switchNavigationJoystick.setChecked(preferences.getSwitchJoystick());
        customShader.setChecked(preferences.getCustomShader());
        shareUsageStatistics.setChecked(preferences.getShareUsageStats());
    }

    /**
     * Removes the app database with this name through Context.deleteDatabase.
     */
    private void clearApplicationData() {
        getContext().deleteDatabase("DS3D360");
    }

    /**
     * Implemented by the host to react when the user picks a new list order.
     */
    public interface OnGuiUpdateListener {
        void setOrder(SettingsPreferences.Order order);
    }

}
