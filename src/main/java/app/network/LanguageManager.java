/*
 * Builds a catalogue of supported languages from bundled JSON resources and maps arbitrary locale
 * tags onto the catalogue's codes. loadCatalog picks the Chinese or English file from the current
 * tag, and buildCatalog builds the catalogue, which is stored in a static map. findLanguage and
 * resolveLanguageCode answer every lookup against that cached catalogue. Selections are kept in
 * the "language_preferences" store: system, recognition, translation and native codes, plus a flag
 * for a manual choice. resolveSystemLanguage seeds or corrects the system code, and
 * loadLanguageSettings resolves all four codes into a LanguageSettings. Display names come first
 * from string resources read through a locale-specific context, then from the English file, then
 * from the entry's own displayName.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import app.language.LanguageEntry;
import app.language.LanguageSection;
import app.settings.LanguageSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the bundled language catalogue, keeps persisted language selections and maps system locales to supported codes.
 *
 * <p>The catalogue is cached per catalogue file and language tag.</p>
 */
public final class LanguageManager {
   /**
    * Static, so all instances share it. Access is guarded by locking on the map itself, and
    * nothing in this class removes entries.
    */
   public static final LinkedHashMap<String, ListBundle> cache = new LinkedHashMap<>();
   public final Context context;

   public LanguageManager(Context context) {
      // Keeps the application context, so resources and preferences are tied to the app rather
      // than to the caller's component.
      this.context = context.getApplicationContext();
   }

   /**
    * The method lock only serialises calls on one instance, while the inner lock on cache
    * serialises all instances. For example, a persisted "zh_TW" normalises to "zh-TW", selects
    * languages_zh.json and uses the key "languages_zh.json|zh-tw".
    */
   public synchronized ListBundle loadCatalog() {
      String file = isChinese(this.currentLanguageTag()) ? "languages_zh.json" : "languages_en.json";
      String tag = this.currentLanguageTag();
      String key = file + "|" + tag.toLowerCase(Locale.US);
      synchronized (cache) {
         ListBundle cached = cache.get(key);
         if (cached != null) {
            return cached;
         } else {
            // The catalogue is built while the cache lock is held, so concurrent callers wait for
            // one build instead of parsing the files twice.
            ListBundle result = this.buildCatalog(file, tag);
            cache.put(key, result);
            return result;
         }
      }
   }

   /**
    * A persisted code is returned only normalised, not checked against the catalogue. Otherwise
    * the first locale of the device-wide configuration is used, not an override applied to this
    * app's resources.
    */
   public String currentLanguageTag() {
      String persisted = normalizeTag(this.preferences().getString("system_language_code", null));
      if (!persisted.isEmpty()) {
         return persisted;
      } else {
         Configuration config = Resources.getSystem().getConfiguration();
         String tag = normalizeTag((config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0)).toLanguageTag());
         return tag.isEmpty() ? "en-US" : tag;
      }
   }

   /**
    * Unlike currentLanguageTag, this ignores preferences and always maps the device locale onto a
    * catalogue code, with "en-US" as the last fallback.
    */
   public String systemLocaleTag() {
      Configuration config = Resources.getSystem().getConfiguration();
      Locale locale = config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
      String tag = normalizeTag(locale.toLanguageTag());
      if (tag.isEmpty()) {
         // If the full tag is blank, the bare language code is tried before the hard default.
         tag = normalizeTag(locale.getLanguage());
      }
      if (tag.isEmpty()) {
         tag = "en-US";
      }

      return this.resolveLanguageCode(tag, "en-US");
   }

   /**
    * Returns the matched entry's localizedName rather than its code. An unknown code comes back
    * normalised, and a null or blank one gives "zh-CN".
    */
   public String resolveCode(String code) {
      LanguageEntry entry = this.findLanguage(code);
      if (entry != null) {
         return entry.localizedName;
      } else {
         String fallback = normalizeTag(code);
         return fallback.isEmpty() ? "zh-CN" : fallback;
      }
   }

   /**
    * On first use it stores the resolved device language with the manual flag cleared. Later, a
    * stored value is resolved against the catalogue, falling back to the current device code. A
    * manual choice is always kept.
    */
   public String resolveSystemLanguage() {
      String current = this.systemLocaleTag();
      String existing = this.preferences().getString("system_language_code", null);
      if (existing != null && !existing.trim().isEmpty()) {
         String resolved = this.resolveLanguageCode(existing, current);
         if (this.preferences().getBoolean("app_language_manually_selected", false)) {
            return resolved;
         } else if ("zh-CN".equalsIgnoreCase(current) && "zh-HK".equalsIgnoreCase(resolved)) {
            // apply() writes asynchronously, so the returned value is correct even before the
            // preference reaches storage.
            this.preferences().edit().putString("system_language_code", current).putBoolean("app_language_manually_selected", false).apply();
            return current;
         } else {
            return resolved;
         }
      } else {
         String resolved = this.resolveLanguageCode(current, "en-US");
         this.preferences().edit().putString("system_language_code", resolved).putBoolean("app_language_manually_selected", false).apply();
         return resolved;
      }
   }

   /**
    * The native-language default comes from the system language, not a fixed code, so a device
    * resolved to "es-ES" defaults native to "es-ES". Every stored code is re-resolved, so stale or
    * unsupported values still yield catalogue codes.
    */
   public LanguageSettings loadLanguageSettings() {
      String system = this.resolveSystemLanguage();
      String nativeDefault = this.resolveLanguageCode(system, "zh-CN");
      String recognition = this.preferences().getString("recognition_language_code", "zh-CN");
      String translation = this.preferences().getString("translation_language_code", "en-US");
      String nativeLanguage = this.preferences().getString("native_language_code", nativeDefault);
      return new LanguageSettings(this.resolveLanguageCode(recognition, "zh-CN"), this.resolveLanguageCode(translation, "en-US"), system, this.resolveLanguageCode(nativeLanguage, nativeDefault));
   }

   /**
    * Returns the app context unchanged for a blank tag. Otherwise it builds a new configuration
    * context for that single locale on each call, so resources read through it use that locale.
    */
   public Context localizedResourceContext(String languageTag) {
      String normalized = normalizeTag(languageTag);
      if (normalized.isEmpty()) {
         return this.context;
      } else {
         Locale locale = Locale.forLanguageTag(normalized);
         if (normalizeTag(locale.toLanguageTag()).isEmpty()) {
            return this.context;
         } else {
            Configuration configuration = new Configuration(this.context.getResources().getConfiguration());
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(new Locale[]{locale}));
            return this.context.createConfigurationContext(configuration);
         }
      }
   }

   public String localizedNameOrEmpty(String code, String languageTag) {
      // Lower-casing makes the resource name case-insensitive in the code.
      String normalized = normalizeTag(code).toLowerCase(Locale.US);
      String resourceKey = "";
      if (!normalized.isEmpty()) {
         // Resource name such as language_name_zh_cn; 14 is the length of the prefix.
         StringBuilder key = new StringBuilder("language_name_");
         // Starting as true suppresses separators before the first letter or digit, so "-en"
         // yields language_name_en.
         boolean previousUnderscore = true;

         for(int index = 0; index < normalized.length(); ++index) {
            char character = normalized.charAt(index);
            // Only ASCII letters and digits are kept, and any run of other characters becomes at
            // most one underscore. For example, "zh--CN" becomes language_name_zh_cn.
            if (character >= 'a' && character <= 'z' || character >= '0' && character <= '9') {
               key.append(character);
               previousUnderscore = false;
            } else if (!previousUnderscore && key.length() > 14) {
               key.append('_');
               previousUnderscore = true;
            }
         }

         // Removes a trailing underscore left by input such as "en-".
         if (key.length() > 14 && key.charAt(key.length() - 1) == '_') {
            key.deleteCharAt(key.length() - 1);
         }

         // A key still at prefix length means the code had no usable characters, so no lookup is
         // made and "" is returned.
         if (key.length() != 14) {
            resourceKey = key.toString();
         }
      }

      if (resourceKey.isEmpty()) {
         return "";
      } else {
         // getIdentifier returns 0 when the app package has no such string resource.
         int resourceId = this.context.getResources().getIdentifier(resourceKey, "string", this.context.getPackageName());
         if (resourceId == 0) {
            return "";
         } else {
            try {
               // The same resource id is read through a context for languageTag, so the name comes
               // out in that language.
               return localizedResourceContext(languageTag).getString(resourceId).trim();
            } catch (Resources.NotFoundException ignored) {
               return "";
            }
         }
      }
   }

   /**
    * Matches either by the parsed Locale's language or by a literal "zh" or "zh-" prefix, so a tag
    * that Locale parsing does not read as Chinese but that starts with zh- still counts.
    */
   public static boolean isChinese(String languageTag) {
      String normalized = normalizeTag(languageTag);
      if (normalized.isEmpty()) {
         return false;
      } else {
         Locale locale = Locale.forLanguageTag(normalized);
         if ("zh".equalsIgnoreCase(locale.getLanguage())) {
            return true;
         } else {
            String lower = normalized.toLowerCase(Locale.US);
            return lower.equals("zh") || lower.startsWith("zh-");
         }
      }
   }

   /**
    * Lookup order: the Chinese-variant mapping, then an exact case-insensitive code, then the
    * first entry whose language subtag matches. For example, "zh-Hant-MO" finds zh-HK, and "en-GB"
    * finds the first "en" entry in catalogue order. Returns null for blank input or an empty
    * catalogue.
    */
   public LanguageEntry findLanguage(String code) {
      ListBundle bundle = this.loadCatalog();
      Map<String, LanguageEntry> index = bundle.indexMap;
      if (index.isEmpty()) {
         return null;
      } else {
         String requested = normalizeTag(code);
         if (requested.isEmpty()) {
            return null;
         } else {
            // preferredCatalogCode gives "" for non-Chinese tags, so they skip this step.
            String preferred = normalizeTag(preferredCatalogCode(requested));
            if (!preferred.isEmpty()) {
               // Repeated loadCatalog calls return the cached bundle, so they do not reparse the
               // files.
               bundle = this.loadCatalog();
               LanguageEntry entry = bundle.indexMap.get(preferred.toLowerCase(Locale.US));
               if (entry != null) {
                  return entry;
               }
            }

            LanguageEntry exact = index.get(requested.toLowerCase(Locale.US));
            if (exact != null) {
               return exact;
            } else {
               // The language subtag fallback means any regional variant maps to the first listed
               // entry of that language, so entry order in the JSON decides the result.
               String lang = Locale.forLanguageTag(requested).getLanguage();
               if (lang != null && !lang.trim().isEmpty()) {
                  bundle = this.loadCatalog();

                  // The first match in catalogue order wins.
                  for (LanguageEntry item : bundle.items) {
                     if (lang.equalsIgnoreCase(Locale.forLanguageTag(item.code).getLanguage())) {
                        return item;
                     }
                  }

                  return null;
               } else {
                  return null;
               }
            }
         }
      }
   }

   /**
    * Only trims and turns underscores into hyphens, and case is kept. For example, " zh_TW "
    * becomes "zh-TW", and null becomes "".
    */
   public static String normalizeTag(String code) {
      if (code == null) {
         return "";
      } else {
         code = code.trim().replace('_', '-');
         return code;
      }
   }

   /**
    * Maps a Chinese tag to the catalogue's zh-CN, zh-TW or zh-HK code; any other language gives an empty string.
    */
   private static String preferredCatalogCode(String code) {
      Locale locale = Locale.forLanguageTag(code);
      if ("zh".equalsIgnoreCase(locale.getLanguage())) {
         String script = locale.getScript();
         // A Simplified script wins over any region, so "zh-Hans-HK" maps to zh-CN.
         if ("Hans".equalsIgnoreCase(script)) {
            return "zh-CN";
         } else if ("Hant".equalsIgnoreCase(script)) {
            // A Traditional script picks zh-HK for Hong Kong or Macau and zh-TW for any other
            // region, for example "zh-Hant-SG".
            String region = locale.getCountry();
            if ("HK".equalsIgnoreCase(region) || "MO".equalsIgnoreCase(region)) {
               return "zh-HK";
            } else {
               return "zh-TW";
            }
         } else {
            // With no script, the region alone decides.
            String region = locale.getCountry();
            if ("CN".equalsIgnoreCase(region) || "SG".equalsIgnoreCase(region)) {
               return "zh-CN";
            } else if ("HK".equalsIgnoreCase(region) || "MO".equalsIgnoreCase(region)) {
               return "zh-HK";
            } else {
               return "TW".equalsIgnoreCase(region) ? "zh-TW" : "zh-CN"; // Bare "zh" defaults to Simplified.
            }
         }
      } else {
         return "";
      }
   }

   /**
    * Tries the input, then the fallback. If neither is in the catalogue, fallbackTag is returned
    * as given, without normalising. For example, "fr-CA" against the default catalogue has no "fr"
    * entry, so it resolves "en-US" and returns "en-US".
    */
   public String resolveLanguageCode(String input, String fallbackTag) {
      LanguageEntry entry = this.findLanguage(input);
      if (entry != null) {
         return entry.code;
      } else {
         entry = this.findLanguage(fallbackTag);
         return entry != null ? entry.code : fallbackTag;
      }
   }

   public SharedPreferences preferences() {
      // Mode 0 is Context.MODE_PRIVATE.
      return this.context.getSharedPreferences("language_preferences", 0);
   }

   /**
    * Makes two passes. First it reads languages_en.json into a map of fallback names. Then it
    * builds entries, groups and the lower-cased code index from the requested file. Any missing
    * file, parse failure or empty result yields defaultCatalog().
    */
   public ListBundle buildCatalog(String file, String languageTag) {
      Context context = this.context;
      List<LanguageEntry> entries = new ArrayList<>();
      List<LanguageSection> groups = new ArrayList<>();
      Map<String, LanguageEntry> index = new LinkedHashMap<>();
      LinkedHashMap<String, TrimmedPair> names = new LinkedHashMap<>();
      // englishNames points at names until an error swaps in an empty map, so a partly read
      // English file is discarded as a whole.
      Map<String, TrimmedPair> englishNames = names;

      // Names from the English catalogue serve as fallbacks for the entries of the selected file.
      try {
         ClassLoader loader = context.getClassLoader();
         InputStream englishInput;
         // Reads classpath resources through the context's class loader first, then through this
         // class's loader.
         if (loader == null || (englishInput = loader.getResourceAsStream("languages_en.json")) == null) {
            ClassLoader ownLoader = LanguageManager.class.getClassLoader();
            englishInput = ownLoader == null ? null : ownLoader.getResourceAsStream("languages_en.json");
         }

         try (InputStream input = englishInput) {
            if (input == null) {
               englishNames = Collections.emptyMap();
            } else {
               JSONObject english = new JSONObject(readStream(input));
               List<String> letters = new ArrayList<>();
               // Only top-level keys "A" to "Z" are read, in that order, and any other keys in the
               // JSON are ignored.
               for (char letter = 'A'; letter <= 'Z'; ++letter) {
                  letters.add(String.valueOf(letter));
               }

               for (String key : letters) {
                  JSONArray group = english.optJSONArray(key);
                  if (group == null || group.length() == 0) {
                     continue;
                  }

                  for (int position = 0; position < group.length(); ++position) {
                     JSONObject item = group.optJSONObject(position);
                     if (item != null) {
                        String code = normalizeTag(item.optString("code"));
                        if (!code.isEmpty()) {
                           // Holds name_zh and name_en, read back as text in Chinese mode and as
                           // hint otherwise. A later duplicate code overwrites an earlier one
                           // here.
                           names.put(code.toLowerCase(Locale.US), new TrimmedPair(item.optString("name_zh"), item.optString("name_en")));
                        }
                     }
                  }
               }
            }
         }
      } catch (IOException | JSONException e) {
         englishNames = Collections.emptyMap();
      }

      boolean chinese = isChinese(languageTag);

      try {
         ClassLoader loader = context.getClassLoader();
         InputStream catalogInput;
         if (loader == null || (catalogInput = loader.getResourceAsStream(file)) == null) {
            ClassLoader ownLoader = LanguageManager.class.getClassLoader();
            catalogInput = ownLoader == null ? null : ownLoader.getResourceAsStream(file);
         }

         try (InputStream input = catalogInput) {
            if (input == null) {
               // A missing catalogue file falls back to the built-in list.
               return defaultCatalog();
            }

            JSONObject root = new JSONObject(readStream(input));
            List<String> letters = new ArrayList<>();
            for (char letter = 'A'; letter <= 'Z'; ++letter) {
               letters.add(String.valueOf(letter));
            }

            for (String key : letters) {
               JSONArray group = root.optJSONArray(key);
               if (group != null && group.length() != 0) {
                  ArrayList<LanguageEntry> groupLanguages = new ArrayList<>();

                  for (int position = 0; position < group.length(); ++position) {
                     JSONObject item = group.optJSONObject(position);
                     if (item != null) {
                        String code = normalizeTag(item.optString("code"));
                        if (!code.isEmpty()) {
                           // In the selected file the first occurrence of a code, compared
                           // case-insensitively across all groups, wins. Later duplicates are
                           // skipped.
                           boolean duplicate = false;
                           for (LanguageEntry existing : entries) {
                              if (existing.code.equalsIgnoreCase(code)) {
                                 duplicate = true;
                                 break;
                              }
                           }
                           if (duplicate) {
                              continue;
                           }

                           // displayName falls back to the code itself, so it is never blank.
                           String displayName = firstNonBlank(item.optString("displayName"), code);
                           TrimmedPair englishPair = englishNames.get(code.toLowerCase(Locale.US));
                           // The English file's names take precedence over the selected file's
                           // when the code is present there. Chinese mode uses the name_zh side
                           // and every other tag uses the name_en side.
                           String chineseName = chinese ? (englishPair == null ? item.optString("name_zh") : englishPair.text) : (englishPair == null ? item.optString("name_en") : englishPair.hint);
                           // Precedence: a string resource in languageTag, then the catalogue
                           // name, then displayName.
                           chineseName = firstNonBlank(localizedNameOrEmpty(code, languageTag), firstNonBlank(chineseName, displayName));
                           // Built the same way as the localized name, but always with the en-US
                           // resource and the English-side name.
                           String englishName = firstNonBlank(localizedNameOrEmpty(code, "en-US"), firstNonBlank(englishPair == null ? item.optString("name_en") : englishPair.hint, displayName));
                           // The full-width parenthesis is searched first, so if both kinds are
                           // present it is used even when an ASCII one comes earlier.
                           int leftParen = chineseName.contains("\uff08") ? chineseName.indexOf("\uff08") : (chineseName.contains("(") ? chineseName.indexOf("(") : -1);
                           // The selector name is the text before the first parenthesis. For
                           // example, "English (United States)" becomes "English". Without a
                           // parenthesis, the whole name is used.
                           String selectorName = leftParen >= 0 ? chineseName.substring(0, leftParen).trim() : (chineseName.trim().isEmpty() ? displayName : chineseName);
                           LanguageEntry entry = new LanguageEntry(code, displayName, chineseName, englishName, selectorName);
                           entries.add(entry);
                           index.put(code.toLowerCase(Locale.US), entry);
                           groupLanguages.add(entry);
                        }
                     }
                  }

                  // Letters with no usable entries get no section.
                  if (!groupLanguages.isEmpty()) {
                     groups.add(new LanguageSection(key, Collections.unmodifiableList(groupLanguages)));
                  }
               }
            }
         }
      } catch (IOException | JSONException e) {
         // Any parse error discards the entries built so far and returns the built-in list.
         return defaultCatalog();
      }

      // The result is wrapped as unmodifiable so the cached bundle cannot be changed by callers.
      return !entries.isEmpty() ? new ListBundle(Collections.unmodifiableList(entries), Collections.unmodifiableList(groups), Collections.unmodifiableMap(index)) : defaultCatalog();
   }

   /**
    * Builds four fixed entries in one section "A" whatever their initial letters. A new bundle is
    * built on each call.
    */
   public static ListBundle defaultCatalog() {
      List<LanguageEntry> entries = new ArrayList<>();
      entries.add(new LanguageEntry("zh-CN", "\u4e2d\u6587\uff08\u7b80\u4f53\uff09", "\u4e2d\u6587\uff08\u7b80\u4f53\uff09", "Chinese (Simplified)", "\u4e2d\u6587"));
      entries.add(new LanguageEntry("en-US", "English (United States)", "\u82f1\u8bed\uff08\u7f8e\u56fd\uff09", "English (United States)", "\u82f1\u8bed"));
      entries.add(new LanguageEntry("es-ES", "Spanish (Spain)", "\u897f\u73ed\u7259\u8bed\uff08\u897f\u73ed\u7259\uff09", "Spanish (Spain)", "\u897f\u73ed\u7259\u8bed"));
      entries.add(new LanguageEntry("ko-KR", "Korean", "\u97e9\u8bed", "Korean", "\u97e9\u8bed"));
      Map<String, LanguageEntry> index = new LinkedHashMap<>();

      for (LanguageEntry entry : entries) {
         index.put(entry.code.toLowerCase(Locale.US), entry);
      }

      List<LanguageSection> groups = new ArrayList<>();
      groups.add(new LanguageSection("A", Collections.unmodifiableList(entries)));
      return new ListBundle(Collections.unmodifiableList(entries), Collections.unmodifiableList(groups), Collections.unmodifiableMap(index));
   }

   /**
    * Only raw is trimmed. The fallback is returned as given and may be null or blank.
    */
   public static String firstNonBlank(String raw, String fallback) {
      String trimmed = raw == null ? "" : raw.trim();
      return !trimmed.isEmpty() ? trimmed : fallback;
   }

   /**
    * Reads to end of stream in 4096-byte chunks and decodes the bytes as UTF-8 only at the end, so
    * multibyte characters split across chunks decode correctly. The stream is not closed here,
    * because callers close it.
    */
   public static String readStream(InputStream stream) throws IOException {
      try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
         byte[] bytes = new byte[4096];

         while(true) {
            int count = stream.read(bytes);
            if (count == -1) {
               return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }

            buffer.write(bytes, 0, count);
         }
      }
   }

}
