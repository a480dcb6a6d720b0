package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

/**
 * Strings in the current locale. A layout's text names the string resource that localizes it.
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    private Context getContext() {
        return SollavoApplication.getAppContext();
    }

    public String getString(@StringRes int resourceId) {
        return getContext().getString(resourceId);
    }

    /**
     * The string resource named by the text, or the text itself when there is none.
     */
    public String getString(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return text == null ? null : text.toString();
        }
        Context context = getContext();
        int id = context.getResources().getIdentifier(text.toString(), "string", context.getPackageName());
        return id == 0 ? text.toString() : context.getString(id);
    }

    public boolean isRtlLocale() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
