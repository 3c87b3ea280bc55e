package app.network;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetro.VoxiGo.R;

import java.util.Locale;

/**
 * The helpers that the app's screens share: toasts, locale contexts, and facts about the phone
 * such as the country the system is set to and the country the app started with.
 */
public final class VoxiUtils {
    private VoxiUtils() {
    }

    /**
     * A context whose resources use the given language tag, such as "zh-CN"; a blank tag keeps the
     * base context.
     */
    public static Context wrapWithLocale(Context base, String languageTag) {
        if (languageTag == null || languageTag.trim().isEmpty()) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(languageTag.trim());
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(configuration);
    }

    /**
     * The upper-case region of the system's first locale, or "" when it has none.
     */
    public static String getSystemCountryCode() {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
        return locale.getCountry().trim().toUpperCase(Locale.US);
    }

    /**
     * Saves the start-up country with where it came from ("system" or "location"), in the
     * start-up preferences.
     */
    public static void saveStartupCountry(Context context, String countryCode, String source) {
        context.getSharedPreferences("voxigo_startup_consent", 0).edit()
                .putString("startup_country_code", countryCode.trim().toUpperCase(Locale.US))
                .putString("startup_country_source", source)
                .apply();
    }

    /**
     * How far above the bottom edge toasts show: 96dp.
     */
    public static int getToastOffsetPx(Context context) {
        return Math.round(96 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the view as a toast centred offsetPx above the bottom edge; duration 0 is short, 1 long.
     */
    public static void showToastView(Context context, View view, int offsetPx, int duration) {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offsetPx);
        toast.show();
    }

    /**
     * Shows the text in the app's toast bubble, briefly.
     */
    public static void showToastAtOffset(Context context, CharSequence text, int offsetPx) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_toast_text, null, false);
        view.setText(text);
        showToastView(context, view, offsetPx, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a string resource in the app's toast bubble; duration 0 is short, 1 long.
     */
    public static void showResourceToast(Context context, int resId, int offsetPx, int duration) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_toast_text, null, false);
        view.setText(resId);
        showToastView(context, view, offsetPx, duration);
    }
}
