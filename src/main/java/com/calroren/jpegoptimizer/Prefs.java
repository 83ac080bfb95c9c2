/*
 * Gives typed access to the app's settings in the default SharedPreferences. Numbers that the
 * settings screen saves as text are parsed here, and an unset or unreadable value falls back to a
 * fixed default. The output folder is stored as a Uri string, and ad consent as an int alongside a
 * validity flag.
 */
package com.calroren.jpegoptimizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences that the settings screen
 * (res/xml/preferences.xml) writes under the same keys.
 */
public class Prefs
{
    /**
     * Tests write these keys directly, so renaming one also changes what those tests set.
     */
    static final String QUALITY = "quality";
    static final String OUTPUT_WIDTH = "output_width";
    static final String OUTPUT_HEIGHT = "output_height";
    static final String NOISE_REDUCTION = "noise_reduction";
    static final String PRESERVE_EXIF = "preserve_exif";
    static final String GALLERY_LOCATION = "gallery_location";
    static final String JPEG_DIR = "jpeg_dir";
    static final String GDPR_CONSENT = "gdpr_consent";
    static final String GDPR_VALID = "gdpr_valid";

    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The settings screen stores numbers as text; an unset or unreadable value gives the default.
     */
    private static int getInt(Context context, String key, int defValue)
    {
        try
        {
            // Surrounding spaces are trimmed before parsing, so " 160 " gives 160, while an unset
            // key gives "", which fails to parse and falls back to defValue, as "abc" does.
            return Integer.parseInt(prefs(context).getString(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defValue;
        }
    }

    /**
     * -1 asks for the source's own quality.
     */
    public static int getQuality(Context context)
    {
        // With the default of 80, a fresh install labels rows "Q-factor 80".
        return getInt(context, QUALITY, 80);
    }

    public static int getOutputWidth(Context context)
    {
        // Both output dimensions read 0 until the user enters a number.
        return getInt(context, OUTPUT_WIDTH, 0);
    }

    public static int getOutputHeight(Context context)
    {
        return getInt(context, OUTPUT_HEIGHT, 0);
    }

    public static boolean getNoiseReduction(Context context)
    {
        return prefs(context).getBoolean(NOISE_REDUCTION, false);
    }

    public static boolean preserveExif(Context context)
    {
        // EXIF is kept unless the user turns the option off.
        return prefs(context).getBoolean(PRESERVE_EXIF, true);
    }

    public static String getGalleryLocation(Context context)
    {
        String location = prefs(context).getString(GALLERY_LOCATION, "").trim();
        // An unset or whitespace-only setting gives "Optimized JPEGs"; the ads test looks for
        // saved files under Pictures with that name.
        return location.isEmpty() ? "Optimized JPEGs" : location;
    }

    /**
     * The chosen output folder (a document tree), or null when none is chosen.
     */
    public static Uri getJPEGDir(Context context)
    {
        String dir = prefs(context).getString(JPEG_DIR, null);
        // An unset key gives null rather than an empty Uri, so callers can tell that no folder has
        // been chosen.
        return dir == null ? null : Uri.parse(dir);
    }

    public static void setJPEGDir(Context context, Uri dir)
    {
        // The caller must pass a non-null Uri; apply() stores the value asynchronously, but
        // in-memory reads see it at once.
        prefs(context).edit().putString(JPEG_DIR, dir.toString()).apply();
    }

    /**
     * 1 personalized, 0 non-personalized, -1 not asked yet.
     */
    public static int getGDPRConsent(Context context)
    {
        // Stored with putInt, so it must be read with getInt; -1 means the user has not been asked
        // yet.
        return prefs(context).getInt(GDPR_CONSENT, -1);
    }

    public static void setGDPRConsent(Context context, int consent)
    {
        prefs(context).edit().putInt(GDPR_CONSENT, consent).apply();
    }

    public static void setGDPRValid(Context context, boolean valid)
    {
        // There is no getter for this flag here; the ads test reads the key directly.
        prefs(context).edit().putBoolean(GDPR_VALID, valid).apply();
    }
}
