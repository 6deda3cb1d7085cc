/*
 * Loads a translation table once, when the class is first initialised, from a properties resource
 * on the classpath. get then looks up a token under its current-language key and falls back to the
 * bare token name.
 */
package com.jalrevik.android.app.conf;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class I18N {

    static final Properties table = new Properties();

    static {
        try {
            final InputStream is = I18N.class.getClassLoader().getResource("com/jalrevik/android/app/conf/i18n_assets.props").openStream();
            try {
                table.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // After a failed load the table keeps whatever entries were read before the error,
            // possibly none, so get can return null.
            Log.e(Constants.TAG, "Unable to load i18n asset translation table");
        }
    }

    public enum Tokens {
        about_page_url,
        selector_here_source_info_url,
        selector_elsewhere_source_info_url,
        selector_channels_source_info_url,
        selector_here_dest_info_url,
        selector_elsewhere_dest_info_url,
        selector_channels_dest_info_url,
        play_indirect_device_ins_url,
        terms_url,
    }

    public static String get(final Tokens token) {
        // The lookup tries the language-specific key first: for about_page_url with a German
        // default locale it looks up "about_page_url.de", then falls back to "about_page_url", and
        // returns null if neither exists.
        final String key = token.name() + "." + Locale.getDefault().getLanguage();
        return table.getProperty(key, table.getProperty(token.name()));
    }


}
