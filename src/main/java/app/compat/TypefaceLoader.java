package app.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.graphics.TypefaceCompat;

/**
 * Loads a font resource through TypefaceCompat, which picks the font provider for the SDK level and
 * keeps the LRU of resolved typefaces keyed by the same form as createCacheKey.
 */
public abstract class TypefaceLoader {

    /**
     * A system request first tries the named family. It then fetches from the provider,
     * synchronously or asynchronously. An asynchronous fetch returns null at once and reports
     * later through the listener. Any other request goes to the SDK provider directly.
     */
    public static Typeface loadFont(Context targetContext, FamilyResourceEntry fontInfo, Resources resources, int resourceId, String cachePath, int fontId, int style,
                                    FontCallback loadListener, boolean requireSystemFontFallback) {
        return TypefaceCompat.createFromResourcesFamilyXml(targetContext, fontInfo, resources, resourceId, cachePath, fontId, style,
                loadListener, null, requireSystemFontFallback);
    }

    /**
     * Example: package "p", name "f", index 0, id 7 and style 2 give "p-f-0-7-2". A null name
     * appears as "null".
     */
    public static String createCacheKey(Resources resources, int id, String name, int ttIndex, int typeface) {
        return new StringBuilder(resources.getResourcePackageName(id)).append('-').append(name).append('-').append(ttIndex).append('-').append(id).append('-').append(typeface).toString();
    }
}
