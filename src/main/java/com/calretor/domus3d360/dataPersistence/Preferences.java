/*
 * Keeps app state in one private SharedPreferences file. It stores force-update flags, sync flags
 * with their last-sync times and a shared sync interval, login credentials, and an authentication
 * token with its timestamp. Each setter chains its writes on a fresh editor and commits them
 * synchronously. All timing checks compare millisecond counts from the current time against stored
 * values, treating a missing value as 0.
 */
package com.calretor.domus3d360.dataPersistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class Preferences {
    private final Context context;
    /**
     * Name of the private preference file; SettingsPreferences reads and writes this same file
     * through the protected accessors.
     */
    private static final String PROJECT_FILE = "domus3d360";

    public Preferences(Context context) {
        this.context = context;
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences(PROJECT_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A fresh editor per call, so each setter's puts take effect only through its own commit.
     */
    protected SharedPreferences.Editor getEditablePreferences() {
        return getPreferences().edit();
    }

    /**
     * Removes every key in the file, settings and login included. Afterwards needsLocalUpdate
     * returns true, and needsSyncRemote returns true because the last sync date falls back to 0.
     */
    public void clear(){
        getEditablePreferences().clear().commit();
    }

    // LOCAL PROJECTS UPDATE STATUS
    public static final String UPDATE_LOCAL_PROJECTS_FORCE = "update_local_project_force";
    /**
     * Defaults to true, so an install that has never called updatedLocal reports that an update is
     * needed.
     */
    public boolean needsLocalUpdate(){
        return getPreferences()
                .getBoolean(UPDATE_LOCAL_PROJECTS_FORCE, true);
    }
    public void forceLocalUpdate(){
        getEditablePreferences()
                .putBoolean(UPDATE_LOCAL_PROJECTS_FORCE, true)
                .commit();
    }
    public void updatedLocal(){
        getEditablePreferences()
                .putBoolean(UPDATE_LOCAL_PROJECTS_FORCE, false)
                .commit();
    }

    // REMOTE PROJECTS UPDATE STATUS
    public static final String UPDATE_REMOTE_PROJECTS_FORCE = "update_remote_project_force";
    public boolean needsRemoteUpdate(){
        return getPreferences()
                .getBoolean(UPDATE_REMOTE_PROJECTS_FORCE, true);
    }
    public void forceRemoteUpdate(){
        getEditablePreferences()
                .putBoolean(UPDATE_REMOTE_PROJECTS_FORCE, true)
                .commit();
    }
    public void updatedRemote(){
        getEditablePreferences()
                .putBoolean(UPDATE_REMOTE_PROJECTS_FORCE, false)
                .commit();
    }

    // REMOTE PROJECTS SYNCHRONIZATION
    public static final String SYNC_REMOTE_PROJECTS = "sync_remote_projects";
    public static final String UPDATE_REMOTE_PROJECTS_DATE = "update_remote_project_date";
    public static final String REMOTE_UPDATE_FREQUENCY = "remote_update_frequency";

    /**
     * True if a sync was forced, or if more milliseconds have passed since the stored date than
     * the interval. With the default 6,400,000 ms interval, a sync stored 7,000,000 ms ago gives
     * true and one stored 5,000,000 ms ago gives false. With no stored date the elapsed time is
     * counted from 0, so the result is true.
     */
    public boolean needsSyncRemote(){
        return getPreferences()
                    .getBoolean(SYNC_REMOTE_PROJECTS, false) ||
                Calendar.getInstance().getTime().getTime() - getRemoteProjectsLastUpdate().getTime() > getRemoteUpdateFrequency();
    }
    public void forceRemoteSync(){
        getEditablePreferences()
                .putBoolean(SYNC_REMOTE_PROJECTS, true)
                .commit();
    }
    /**
     * Clears only the force flag; the stored date is untouched, so the time check in
     * needsSyncRemote can still return true.
     */
    public void syncedRemote(){
        getEditablePreferences()
                .putBoolean(SYNC_REMOTE_PROJECTS, false)
                .commit();
    }
    /**
     * Two separate commits: the flag is cleared first, then the date is stored as milliseconds.
     */
    public void syncedRemote(Date date){
        syncedRemote();
        getEditablePreferences()
                .putLong(UPDATE_REMOTE_PROJECTS_DATE, date.getTime())
                .commit();
    }
    /**
     * Gives time 0 when no sync date was ever stored.
     */
    public Date getRemoteProjectsLastUpdate(){
        return new Date(getPreferences()
                .getLong(UPDATE_REMOTE_PROJECTS_DATE, 0L));
    }

    // REMOTE PRIVATE PROJECTS UPDATE STATUS
    public static final String UPDATE_REMOTE_PRIVATE_PROJECTS_FORCE = "update_remote_private_project_force";
    public boolean needsRemotePrivateUpdate(){
        return getPreferences()
                .getBoolean(UPDATE_REMOTE_PRIVATE_PROJECTS_FORCE, true);
    }
    public void forceRemotePrivateUpdate(){
        getEditablePreferences()
                .putBoolean(UPDATE_REMOTE_PRIVATE_PROJECTS_FORCE, true)
                .commit();
    }
    public void updatedPrivateRemote(){
        getEditablePreferences()
                .putBoolean(UPDATE_REMOTE_PRIVATE_PROJECTS_FORCE, false)
                .commit();
    }

    // REMOTE PRIVATE PROJECTS SYNCHRONIZATION
    public static final String SYNC_REMOTE_PRIVATE_PROJECTS = "sync_remote_private_projects";
    public static final String UPDATE_REMOTE_PRIVATE_PROJECTS_DATE = "update_remote_private_project_date";

    /**
     * Same rule as needsSyncRemote but with the private date; both checks share the one interval.
     */
    public boolean needsSyncPrivateRemote(){
        return getPreferences()
                .getBoolean(SYNC_REMOTE_PRIVATE_PROJECTS, false) ||
                Calendar.getInstance().getTime().getTime() - getRemotePrivateProjectsLastUpdate().getTime() > getRemoteUpdateFrequency();
    }
    public void forceRemotePrivateSync(){
        getEditablePreferences()
                .putBoolean(SYNC_REMOTE_PRIVATE_PROJECTS, true)
                .commit();
    }
    public void syncedPrivateRemote(){
        getEditablePreferences()
                .putBoolean(SYNC_REMOTE_PRIVATE_PROJECTS, false)
                .commit();
    }
    public void syncedPrivateRemote(Date date){
        syncedPrivateRemote();
        getEditablePreferences()
                .putLong(UPDATE_REMOTE_PRIVATE_PROJECTS_DATE, date.getTime())
                .commit();
    }
    public Date getRemotePrivateProjectsLastUpdate(){
        return new Date(getPreferences()
                .getLong(UPDATE_REMOTE_PRIVATE_PROJECTS_DATE, 0L));
    }

    /**
     * In milliseconds, since it is compared with a millisecond difference; the default 100 * 64000
     * is 6,400,000 ms, about 1 hour 47 minutes.
     */
    public long getRemoteUpdateFrequency() {
        return getPreferences()
                .getLong(REMOTE_UPDATE_FREQUENCY, 100*64000L);
    }
    public void setRemoteUpdateFrequency(long frequency) {
        getEditablePreferences()
                .putLong(REMOTE_UPDATE_FREQUENCY, frequency)
                .commit();
    }

    // LOGIN
    public static final String LOGIN_USERNAME = "login_username";
    public static final String LOGIN_PASSWORD = "login_password";

    /**
     * Writes both values in one commit; the boolean from commit is not checked, so this returns
     * true in every case.
     */
    public boolean setLogin(String username, String password){
        getEditablePreferences()
                .putString(LOGIN_USERNAME, username)
                .putString(LOGIN_PASSWORD, password)
                .commit();
        return true; // return success
    }
    /**
     * Removes only the credentials; the token and its time stay stored, so isAuthenticated is not
     * changed by this call.
     */
    public void logout(){
        getEditablePreferences()
                .remove(Preferences.LOGIN_USERNAME)
                .remove(Preferences.LOGIN_PASSWORD)
                .commit();
    }
    /**
     * Joins the stored values with a colon, so username u and password p give "u:p"; null when
     * either one is absent.
     */
    public String getLogin(){
        String username = getUsername();
        String password = getPreferences().getString(LOGIN_PASSWORD, null);
        if (username == null || password == null)
            return null;
        else
            return username + ":" + password;
    }
    public String getUsername(){
        return getPreferences().getString(LOGIN_USERNAME, null);
    }

    // AUTHENTICATION
    public static final String AUTHENTICATION_TOKEN = "auth_token";
    public static final String AUTHENTICATION_TIME = "auth_time";

    /**
     * Stores the token only while credentials exist, stamped with the current time in
     * milliseconds; without credentials it returns false and writes nothing.
     */
    public boolean setAuthentication(String token){
        if (getLogin() == null)
            return false;

        getEditablePreferences()
                .putString(AUTHENTICATION_TOKEN, token)
                .putLong(AUTHENTICATION_TIME, Calendar.getInstance().getTime().getTime())
                .commit();
        return true;
    }
    public String getAuthentication(){
        return getPreferences().getString(AUTHENTICATION_TOKEN, null);
    }

    /**
     * Depends only on the stored credentials, not on the token.
     */
    public boolean isLogged(){
        return getLogin() != null;
    }
    /**
     * True only with a stored token set less than 3,200,000 ms (53 minutes 20 seconds) ago. A
     * token stamped 3,000,000 ms ago passes, and one stamped 3,300,000 ms ago fails. With no
     * stored time the elapsed count runs from 0, so the result is false.
     */
    public boolean isAuthenticated(){
        Long timeNow = Calendar.getInstance().getTime().getTime(),
                timeAuth = getPreferences().getLong(AUTHENTICATION_TIME, 0);

        return getAuthentication() != null &&
                timeNow - timeAuth < 3200000L;
    }
}
