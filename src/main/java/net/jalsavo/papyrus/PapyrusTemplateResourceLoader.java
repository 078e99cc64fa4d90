/*
 * Wraps another PapyrusResourceLoader and forwards every call to it unchanged. The exception is
 * the three methods that return file, URL or raw text as a string, which pass that text through
 * applyTemplateVariablesForText. That method resolves ${name} placeholders from the template
 * variables and @{key} placeholders through the base loader's localization, then substitutes each
 * distinct placeholder everywhere in the text. Bytes, paths, URLs and images are not templated.
 */
package net.jalsavo.papyrus;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTemplateResourceLoader extends PapyrusResourceLoader {
    protected PapyrusResourceLoader mBaseLoader;
    /**
     * Read only for the debug "${__ENV__}" dump, never for substitution.
     */
    protected HashMap<String, String> mEnvironment;
    protected HashMap<String, String> mTemplateVariables;

    public PapyrusTemplateResourceLoader(PapyrusResourceLoader baseLoader, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        mBaseLoader = baseLoader;
        // Both maps are copied into new HashMaps, so later changes to the caller's maps do not
        // reach this loader.
        mTemplateVariables = new HashMap<>(NSDictionary.safeDictionary(templateVariables));
        mEnvironment = new HashMap<>(NSDictionary.safeDictionary(environment));
    }

    public String getResourcePathWithName(String name) {
        return mBaseLoader.getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String directory) {
        return mBaseLoader.getResourcePathWithName(name, directory);
    }

    public String getDataPathWithName(String name) {
        return mBaseLoader.getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String directory) {
        return mBaseLoader.getDataPathWithName(name, directory);
    }

    public Uri getResourceURLWithName(String name) {
        return mBaseLoader.getResourceURLWithName(name);
    }

    public Uri getResourceURLWithName(String name, String directory) {
        return mBaseLoader.getResourceURLWithName(name, directory);
    }

    /**
     * Null text from the base loader is returned as null without templating.
     */
    public String getStringWithContentsOfFile(String filePath) {
        String text = mBaseLoader.getStringWithContentsOfFile(filePath);

        if (text != null) {
            // apply template.
            text = applyTemplateVariablesForText(text);
        }

        return text;
    }

    public String getStringWithContentsOfURL(Uri url) {
        String text = mBaseLoader.getStringWithContentsOfURL(url);

        if (text != null) {
            // apply template.
            text = applyTemplateVariablesForText(text);
        }

        return text;
    }

    @Override
    public String getStringWithContentsOfText(String text) {
        if (text != null) {
            // apply template.
            text = applyTemplateVariablesForText(text);
        }

        return text;
    }

    public byte[] getDataWithContentsOfFile(String filePath) {
        return mBaseLoader.getDataWithContentsOfFile(filePath);
    }

    public byte[] getDataWithContentsOfURL(Uri url) {
        return mBaseLoader.getDataWithContentsOfURL(url);
    }

    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.loadImageNamed(name, landscaped, highResolution);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.selectImageNamed(name, landscaped, highResolution);
    }

    public void cacheImageForName(UIImage image, String name, boolean landscaped, boolean highResolution) {
        mBaseLoader.cacheImageForName(image, name, landscaped, highResolution);
    }

    public UIImage cachedImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.cachedImageNamed(name, landscaped, highResolution);
    }

    public UIImage loadThumbnailImageNamed(String name, boolean landscaped, boolean highResolution, Size maxSize) {
        return mBaseLoader.loadThumbnailImageNamed(name, landscaped, highResolution, maxSize);
    }

    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.getSizeForImageNamed(name, landscaped, highResolution);
    }

    public boolean downloadImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.downloadImageNamed(name, landscaped, highResolution);
    }

    public boolean downloadAppIconForIdentifier(String identifier) {
        return mBaseLoader.downloadAppIconForIdentifier(identifier);
    }

    public boolean downloadCoverImageForIdentifier(String identifier) {
        return mBaseLoader.downloadCoverImageForIdentifier(identifier);
    }

    /**
     * Scans the text once, collects a map from each distinct placeholder string to its
     * replacement, then replaces every literal occurrence of each placeholder. Repeated
     * placeholders therefore resolve to one value.
     */
    protected String applyTemplateVariablesForText(String sourceText) {
        HashMap<String,String> dataDict = mTemplateVariables;
        if (dataDict == null) {
            dataDict = new HashMap<>();
        }

        HashMap<String,String> replacementDict = new HashMap<>();
        // The lowercased language code of the default locale, such as "en", selects localized
        // values.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        // Group 1 is the control character "$" or "@". Group 2 is the body up to the first "}",
        // either a nested "${name}" or any text without "}". Group 3 is the name inside the nested
        // form. For "@{${key}}", group 1 is "@", group 2 is "${key}" and group 3 is "key". For
        // "${title}", group 2 is "title" and group 3 does not take part.
        String s = "([$@])\\{(\\$\\{([^}]+)\\}|[^}]+)\\}";
        Matcher m = Pattern.compile(s).matcher(sourceText);
        while (m.find()) {
            String match = sourceText.substring(m.start(0), m.end(0));
            String control = sourceText.substring(m.start(1), m.end(1));

            if (control.equals("$")) {
                String s2 = sourceText.substring(m.start(2), m.end(2));
                String replacementString;
                // A localized value from the variables comes first, then the plain value for that
                // key; a variable found by neither becomes an empty string.
                replacementString = NSDictionary.getLocalizedStringForKey(dataDict, s2, language);
                if (replacementString == null) {
                    replacementString = dataDict.get(s2);
                }

                if (BaseKit.isDebuggable()) {
                    if (replacementString == null) {
                        Log.d("TemplateLoader", String.format("variable not found: %s", s2));
                    }
                }

                if (replacementString == null) {
                    replacementString = "";
                }
                replacementDict.put(match, replacementString);
            } else if (control.equals("@")) {
                String s2 = sourceText.substring(m.start(2), m.end(2));

                // start(3) is -1 when the nested form did not match and can never be 0, so this is
                // true only for "@{${name}}"; the key then becomes that variable's value, which
                // may be null.
                if (m.start(3) > 0) {
                    String arg1 = sourceText.substring(m.start(3), m.end(3));
                    s2 = dataDict.get(arg1);
                }

                String replacementString;
                // The key is localized through the base loader. If there is no localization, the
                // key itself is inserted, so "@{greeting}" without an entry becomes "greeting"; a
                // missing nested variable becomes an empty string.
                replacementString = (s2 != null ? mBaseLoader.getLocalizedStringForKey(s2, language) : null);

                if (BaseKit.isDebuggable()) {
                    if (replacementString == null) {
                        Log.d("TemplateLoader", String.format("variable not found: %s", s2));
                    }
                }

                if (replacementString == null) {
                    replacementString = (s2 != null ? s2 : "");
                }
                replacementDict.put(match, replacementString);
            }
        }

        if (BaseKit.isDebuggable()) {
            // Put after the scan, so in debuggable builds these two literals are replaced by the
            // sorted dumps even when the text also defines variables with those names.
            replacementDict.put("${__DATA__}", getDescriptionForDataDict(mTemplateVariables));
            replacementDict.put("${__ENV__}", getDescriptionForDataDict(mEnvironment));
        }

        String[] destString = new String[] { sourceText };
        for (String replacingKey : replacementDict.keySet()) {
            String replacingString = replacementDict.get(replacingKey);
            // String.replace swaps every literal occurrence, with no regex interpretation of the
            // placeholder or its value.
            destString[0] = destString[0].replace(replacingKey, replacingString);
        }

        return destString[0];
    }

    /**
     * Produces one "key: value" line per entry in sorted key order, joined by newlines with no
     * trailing newline; an empty map gives an empty string.
     */
    protected String getDescriptionForDataDict(HashMap<String,String> dataDict) {
        StringBuilder sb = new StringBuilder();

        for (String key : NSArray.getSortedArray(dataDict.keySet())) {
            String value = dataDict.get(key);

            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(String.format("%s: %s", key, value));
        }

        return sb.toString();
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mBaseLoader.getImageRegistry();
    }
}
