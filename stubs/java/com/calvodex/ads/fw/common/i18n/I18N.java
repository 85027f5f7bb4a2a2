package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the host framework's localization: the bundle ApplicationResources.
 */
public class I18N {
    private static final I18N INSTANCE = new I18N();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle("ApplicationResources", Locale.ROOT);
    }
}
