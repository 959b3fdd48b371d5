/*
 * Typed getters and setters for user settings, kept in the same preference file as Preferences.
 * Every getter returns a fixed default when its key is unset, and every setter commits at once.
 * The project sort orders are stored as enum names and read back through valueOf. The custom
 * shader flag has no key of its own and is derived from the light shadows quality.
 */
package com.calretor.domus3d360.dataPersistence;

import android.content.Context;

public class SettingsPreferences extends Preferences {
    /**
     * Prepended to the joystick, shadow, navigation, filtering, anti-aliasing, illumination,
     * reflection-probe and texture keys, but not to the order, usage-stats, debug or FPS keys.
     */
    private static final String KEY_PREFIX = "unity_";

    public SettingsPreferences(Context context) {
        super(context);
    }

    // Projects Order
    private static final String DEFAULT_ORDER_BY = Order.RECENT.toString();
    /**
     * Kept apart from the remote key so that local and remote lists sort independently.
     */
    private static final String KEY_ORDER_BY_LOCAL = "order_by_LOCAL";
    /**
     * Reads the stored name and converts it with Order.valueOf, defaulting to RECENT. A stored
     * string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public Order getLocalOrder() {
        return Order.valueOf(getPreferences().getString(KEY_ORDER_BY_LOCAL, DEFAULT_ORDER_BY));
    }
    // Set order by
    public void setLocalOrder(Order order) {
        // Stores the constant's name; Order does not override toString, so valueOf reads it back.
        getEditablePreferences()
                .putString(KEY_ORDER_BY_LOCAL, order.toString())
                .commit();
    }
    private static final String KEY_ORDER_BY_REMOTE = "order_by_REMOTE";
    /**
     * Same lookup as getLocalOrder, but on the remote key.
     */
    public Order getRemoteOrder() {
        return Order.valueOf(getPreferences().getString(KEY_ORDER_BY_REMOTE, DEFAULT_ORDER_BY));
    }
    // Set order by
    public void setRemoteOrder(Order order) {
        getEditablePreferences()
                .putString(KEY_ORDER_BY_REMOTE, order.toString())
                .commit();
    }

    private static final boolean DEFAULT_SHARE_USAGE_STATS = false;
    private static final String KEY_SHARE_USAGE_STATS = "share_usage_stats";
    /**
     * False until set; this key carries no prefix.
     */
    public boolean getShareUsageStats() {
        return getPreferences().getBoolean(KEY_SHARE_USAGE_STATS, DEFAULT_SHARE_USAGE_STATS);
    }
    public void setShareUsageStats(boolean shareUsageStats) {
        getEditablePreferences()
                .putBoolean(KEY_SHARE_USAGE_STATS, shareUsageStats)
                .commit();
    }

    private static final boolean DEFAULT_SWITCH_JOYSTICK = false;
    private static final String KEY_SWITCH_JOYSTICK = KEY_PREFIX + "switch_joystick";
    public boolean getSwitchJoystick() {
        return getPreferences().getBoolean(KEY_SWITCH_JOYSTICK, DEFAULT_SWITCH_JOYSTICK);
    }
    public void setSwitchJoystick(boolean switchJoystick) {
        getEditablePreferences()
                .putBoolean(KEY_SWITCH_JOYSTICK, switchJoystick)
                .commit();
    }


    /**
     * The integer settings store any value as given, with no range check, and default to 0 when
     * unset.
     */
    private static final int DEFAULT_LIGHT_SHADOWS_QUALITY = 0;
    private static final String KEY_LIGHT_SHADOWS_QUALITY = KEY_PREFIX + "shadows_quality";
    /**
     * Also backs getCustomShader, so writing any nonzero quality here makes that flag read true.
     */
    public int getLightShadowsQuality() {
        return getPreferences().getInt(KEY_LIGHT_SHADOWS_QUALITY, DEFAULT_LIGHT_SHADOWS_QUALITY);
    }
    public void setLightShadowsQuality(int quality) {
        getEditablePreferences()
                .putInt(KEY_LIGHT_SHADOWS_QUALITY, quality)
                .commit();
    }

    private static final int DEFAULT_NAVIGATION_QUALITY = 0;
    private static final String KEY_NAVIGATION_QUALITY = KEY_PREFIX + "navigation_quality";
    public int getNavigationQuality() {
        return getPreferences().getInt(KEY_NAVIGATION_QUALITY, DEFAULT_NAVIGATION_QUALITY);
    }
    public void setNavigationQuality(int quality) {
        getEditablePreferences()
                .putInt(KEY_NAVIGATION_QUALITY, quality)
                .commit();
    }

    private static final int DEFAULT_ANISOTROPIC_FILTERING = 0;
    private static final String KEY_ANISOTROPIC_FILTERING = KEY_PREFIX + "anisotropic_filtering";
    public int getAnisotropicFiltering() {
        return getPreferences().getInt(KEY_ANISOTROPIC_FILTERING, DEFAULT_ANISOTROPIC_FILTERING);
    }
    public void setAnisotropicFiltering(int value) {
        getEditablePreferences()
                .putInt(KEY_ANISOTROPIC_FILTERING, value)
                .commit();
    }

    private static final int DEFAULT_ANTI_ALIASING = 0;
    private static final String KEY_ANTI_ALIASING = KEY_PREFIX + "anti_aliasing";
    public int getAntiAliasing() {
        return getPreferences().getInt(KEY_ANTI_ALIASING, DEFAULT_ANTI_ALIASING);
    }
    public void setAntiAliasing(int value) {
        getEditablePreferences()
                .putInt(KEY_ANTI_ALIASING, value)
                .commit();
    }

    /**
     * The boolean rendering settings default to false.
     */
    private static final boolean DEFAULT_GLOBAL_ILLUMINATION = false;
    private static final String KEY_GLOBAL_ILLUMINATION = KEY_PREFIX + "global_illumination";
    public boolean getGlobalIllumination() {
        return getPreferences().getBoolean(KEY_GLOBAL_ILLUMINATION, DEFAULT_GLOBAL_ILLUMINATION);
    }
    public void setGlobalIllumination(boolean value) {
        getEditablePreferences()
                .putBoolean(KEY_GLOBAL_ILLUMINATION, value)
                .commit();
    }

    private static final boolean DEFAULT_REALTIME_REFLECTION_PROBES = false;
    private static final String KEY_REALTIME_REFLECTION_PROBES = KEY_PREFIX + "realtime_reflection_probes";
    public boolean getRealtimeReflectionProbes() {
        return getPreferences().getBoolean(KEY_REALTIME_REFLECTION_PROBES, DEFAULT_REALTIME_REFLECTION_PROBES);
    }
    public void setRealtimeReflectionProbes(boolean value) {
        getEditablePreferences()
                .putBoolean(KEY_REALTIME_REFLECTION_PROBES, value)
                .commit();
    }

    private static final int DEFAULT_SHADOWS_CASCADE = 0;
    private static final String KEY_SHADOWS_CASCADE = KEY_PREFIX + "shadows_cascade";
    public int getShadowsCascade() {
        return getPreferences().getInt(KEY_SHADOWS_CASCADE, DEFAULT_SHADOWS_CASCADE);
    }
    public void setShadowsCascade(int value) {
        getEditablePreferences()
                .putInt(KEY_SHADOWS_CASCADE, value)
                .commit();
    }

    private static final int DEFAULT_SHADOW_PROJECTION = 0;
    private static final String KEY_SHADOW_PROJECTION = KEY_PREFIX + "shadow_projection";
    public int getShadowProjection() {
        return getPreferences().getInt(KEY_SHADOW_PROJECTION, DEFAULT_SHADOW_PROJECTION);
    }
    public void setShadowProjection(int value) {
        getEditablePreferences()
                .putInt(KEY_SHADOW_PROJECTION, value)
                .commit();
    }

    private static final int DEFAULT_TEXTURE_SIZE = 0;
    private static final String KEY_TEXTURE_SIZE = KEY_PREFIX + "texture_size";
    public int getTextureSize() {
        return getPreferences().getInt(KEY_TEXTURE_SIZE, DEFAULT_TEXTURE_SIZE);
    }
    public void setTextureSize(int value) {
        getEditablePreferences()
                .putInt(KEY_TEXTURE_SIZE, value)
                .commit();
    }

    /**
     * The debug and FPS flags use keys without the prefix.
     */
    private static final boolean DEFAULT_ENABLE_DEBUG = false;
    private static final String KEY_ENABLE_DEBUG = "enable_debug";
    public boolean isDebugEnabled() {
        return getPreferences().getBoolean(KEY_ENABLE_DEBUG, DEFAULT_ENABLE_DEBUG);
    }
    public void setDebugEnabled(boolean value) {
        getEditablePreferences()
                .putBoolean(KEY_ENABLE_DEBUG, value)
                .commit();
    }

    /**
     * Derived rather than stored: any nonzero shadow quality counts as enabled. A quality of 1
     * reads true, although setCustomShader(true) itself writes 2.
     */
    public boolean getCustomShader() { return getLightShadowsQuality() != 0; }
    /**
     * Overwrites the shadow quality: true always writes 2, even over a value of 1, and false
     * writes 0, so the earlier quality is lost.
     */
    public void setCustomShader(boolean customShader) {
        if (customShader)
            setLightShadowsQuality(2);
        else
            setLightShadowsQuality(0);
    }

    private static final boolean DEFAULT_ENABLE_FPS = false;
    private static final String KEY_ENABLE_FPS = "enable_fps";
    public boolean showFPS() {
        return getPreferences().getBoolean(KEY_ENABLE_FPS, DEFAULT_ENABLE_FPS);
    }
    public void setShowFPS(boolean value) {
        getEditablePreferences()
                .putBoolean(KEY_ENABLE_FPS, value)
                .commit();
    }

    /**
     * Constant names are persisted as preference strings. Renaming or removing a constant makes
     * previously stored values fail in valueOf.
     */
    public enum Order {
        DATE, RECENT, POPULAR,
    }
}
