/*
 * Reads a whole stream as UTF-8 text, capitalises strings, and fits text into a width and line
 * count under one of five line-break modes. The fitting methods split text into lines with
 * TextPaint.breakText or a StaticLayout and join the kept lines with "\n". For the truncating
 * modes, the last allowed line gets an ellipsis.
 */
package net.jalsavo.papyrus.basekit;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import net.jalsavo.papyrus.sbml.Size;

public class StringUtils {

    /**
     * Appends "\n" after every line read, so "\r\n" endings become "\n" and a non-empty result
     * always ends in a newline; any exception yields null.
     */
    public static String getStringFromStream(java.io.InputStream stream) {
        try {
            java.io.InputStreamReader inputStreamReader =
                    new java.io.InputStreamReader(stream, StandardCharsets.UTF_8);
            java.io.BufferedReader bufferedReader =
                    new java.io.BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            bufferedReader.close();
            return sb.toString();

        } catch (Exception e) {
            return null;
        }
    }

    public static String getBoundingText(String text, Size size, TextPaint paint, float spacing,
                                         NSParagraphStyle.NSLineBreakMode lineBreakMode, int numberOfLines) {
        // A negative width counts as 0, and numberOfLines 0 means no limit. Modes other than the
        // five handled return the text unchanged.
        float maxWidth = Math.max(size.width, 0.0f);
        int maxLines = (numberOfLines == 0 ? Integer.MAX_VALUE : numberOfLines);
        if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.CharWrapping) {
            return getCharWrappedText(text, maxWidth, paint, maxLines);

        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.WordWrapping) {
            return getWordWrappedText(text, maxWidth, paint, maxLines);

        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingTail) {
            return getTailTruncatedText(text, maxWidth, paint, maxLines);

        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingHead) {
            return getHeadTruncatedText(text, maxWidth, paint, maxLines);

        } else if (lineBreakMode == NSParagraphStyle.NSLineBreakMode.TruncatingMiddle) {
            return getMiddleTruncatedText(text, maxWidth, paint, maxLines);
        }
        return text;
    }

    public static String getCharWrappedText(String text, float maxWidth, TextPaint paint, int maxLines) {
        StringBuilder builder = new StringBuilder();
        // String.split drops trailing empty pieces, and an empty paragraph adds no line because
        // the inner loop needs at least one character.
        String paragraphs[] = text.split("\n");
        int numberOfLines = 0;
        for (String paragraph : paragraphs) {
            while (paragraph.length() > 0) {
                // The measuring width is capped at 10000, and each line takes at least one character.
                int charCount = Math.max(paint.breakText(paragraph, true, Math.min(maxWidth, 10000f), null),
                        Character.charCount(paragraph.codePointAt(0)));
                // With a width fitting three characters, "abcdefg" becomes "abc", "def", "g".
                // Taking a whole code point keeps a surrogate pair together when not even one
                // character fits.
                String line = paragraph.substring(0, charCount);
                if (numberOfLines > 0) {
                    builder.append("\n");
                }
                builder.append(line);
                paragraph = paragraph.substring(charCount);
                numberOfLines++;
                if (numberOfLines >= maxLines) {
                    break;
                }
            }
            if (numberOfLines >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    public static String getWordWrappedText(String text,float maxWidth, TextPaint paint, int maxLines) {
        // StaticLayout wraps at word boundaries within the width; lines past maxLines are dropped
        // with no ellipsis.
        StaticLayout layout = new StaticLayout(text, paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder builder = new StringBuilder();
        int numberOfLines = 0;
        for (int lineIndex = 0; lineIndex < layout.getLineCount(); lineIndex++) {
            String line = text.substring(layout.getLineStart(lineIndex), layout.getLineEnd(lineIndex));
            line = withoutLineBreak(line);
            if (numberOfLines > 0) {
                builder.append("\n");
            }
            builder.append(line);
            numberOfLines++;
            if (numberOfLines >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    public static String getTailTruncatedText(String text, float maxWidth, TextPaint paint, int maxLines) {
        StaticLayout layout = new StaticLayout(text, paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder builder = new StringBuilder();
        int numberOfLines = 0;
        for (int lineIndex = 0; lineIndex < layout.getLineCount(); lineIndex++) {
            int start = layout.getLineStart(lineIndex);
            int end = layout.getLineEnd(lineIndex);
            String line = text.substring(start, end);
            line = withoutLineBreak(line);
            if (numberOfLines > 0) {
                builder.append("\n");
            }
            numberOfLines++;
            // On the last allowed line, the rest of the text up to its next newline is ellipsized
            // at the end to one width. If that piece is empty, a lone ellipsis marks the cut,
            // except on the first line, which stays empty.
            if (numberOfLines == maxLines) {
                String lines[] = text.substring(start).split("\n");
                if ((lines.length > 0) && (lines[0].length() > 0)) {
                    line = TextUtils.ellipsize(lines[0], paint, maxWidth, TextUtils.TruncateAt.END).toString();
                } else {
                    line = (numberOfLines > 1) ? "\u2026" : "";
                }
            }
            builder.append(line);
            if (numberOfLines >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    public static String getHeadTruncatedText(String text, float maxWidth, TextPaint paint, int maxLines) {
        StaticLayout layout = new StaticLayout(text, paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder builder = new StringBuilder();
        int numberOfLines = 0;
        // Walks from the last layout line upward, inserting each at the front, so the end of the
        // text is always kept.
        for (int lineIndex = layout.getLineCount() - 1; lineIndex >= 0; lineIndex--) {
            int start = layout.getLineStart(lineIndex);
            int end = layout.getLineEnd(lineIndex);
            String line = text.substring(start, end);
            if (numberOfLines > 0) {
                builder.insert(0,"\n");
            }
            if (numberOfLines + 1 >= maxLines) {
                // The topmost allowed line holds the text up to its end, ellipsized at its start,
                // so hidden text shows as a leading ellipsis.
                line = TextUtils.ellipsize(text.substring(0, end), paint, maxWidth, TextUtils.TruncateAt.START).toString();
            }
            // The break is stripped after ellipsizing, since the ellipsized prefix also ends where
            // a layout line ends.
            line = withoutLineBreak(line);
            builder.insert(0, line);
            numberOfLines++;
            if (numberOfLines >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    public static String getMiddleTruncatedText(String text, float maxWidth, TextPaint paint, int maxLines) {
        StaticLayout layout = new StaticLayout(text, paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder builder = new StringBuilder();
        int numberOfLines = 0;
        for (int lineIndex = 0; lineIndex < layout.getLineCount(); lineIndex++) {
            int start = layout.getLineStart(lineIndex);
            int end = layout.getLineEnd(lineIndex);
            String line = text.substring(start, end);
            line = withoutLineBreak(line);
            if (numberOfLines > 0) {
                builder.append("\n");
            }
            numberOfLines++;
            if (numberOfLines == maxLines) {
                // The last allowed line holds everything from its start to the end of the text,
                // shortened in the middle to one width, so the end of the text stays visible.
                line = TextUtils.ellipsize(text.substring(start), paint, maxWidth, TextUtils.TruncateAt.MIDDLE).toString();
            }
            builder.append(line);
            if (numberOfLines >= maxLines) {
                break;
            }
        }
        return builder.toString();
    }

    /** A layout line keeps its paragraph's line break; the callers add their own. */
    private static String withoutLineBreak(String line) {
        return line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
    }

    public static String capitalize(String string) {
        // Only the first char is upper-cased, in the default locale: "hello world" gives "Hello
        // world", and "" gives "".
        String prefix = (string.length() > 0 ? string.substring(0, 1).toUpperCase() : "");
        if (string.length() > 1) {
            prefix += string.substring(1);
        }
        return prefix;
    }

}
