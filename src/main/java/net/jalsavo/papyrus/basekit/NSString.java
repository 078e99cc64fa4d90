package net.jalsavo.papyrus.basekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.icu.text.Normalizer2;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 *  A static class
 */
public class NSString {

    /**
     * Returns a new instance of String containing the data from a specified file.
     * @param path The full or absolute path to the file.
     * @return The string object, or nil if the file could not be read.
     */
    public static String getStringWithContentsOfFile(
            @NonNull String path
    ) {
        // Any failure, such as a missing or unreadable file, returns null instead of throwing.
        try {
            InputStream in = new FileInputStream(path);
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips "\n", "\r\n" and "\r", and each line gets "\n" back. So line endings
            // come out as "\n", a last line without a terminator gains one, and an empty file
            // gives "".
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } finally {
                br.close();
            }
            return sb.toString();
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Reads the data from the file at url.
     * @param url The URL to read.
     * @return The string object, or nil if the file could not be read.
     */
    public static String getStringWithContentsOfURL(
            @NonNull Uri url
    ) {
        // Any exception while opening or reading returns null.
        try {
            InputStream in = URLUtils.getInputStream(url);
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            // Line endings are normalised exactly as in getStringWithContentsOfFile.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            return sb.toString();
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Writes the contents of the receiver to a file at a given path.
     * @param string A string containing data to write to the file path.
     * @param path The path of the file to which to write the data.
     * @param useAuxiliaryFile If YES, the data is written to a backup file, and then—assuming no errors occur—the backup file is renamed to the name specified by path. Otherwise, the data is written directly to path.
     * @return YES if the file is written successfully, otherwise NO.
     */
    public static boolean writeToFile(
            @NonNull String string,
            @NonNull String path,
            boolean useAuxiliaryFile
    ) {
        try {
            // With the auxiliary file, the data goes to "<path>.tmp" first and replaces path only
            // after the writer has been closed.
            String temp = useAuxiliaryFile ? String.format("%s.tmp", path) : path;
            // The parent directory is created only when path itself does not exist yet.
            if (!BKFileManager.fileExistsAtPath(path)) {
                BKFileManager.createDirectoryAtPath(getStringByDeletingLastPathComponent(path), true);
            }
            // FileOutputStream truncates any existing file at temp.
            FileOutputStream out = new FileOutputStream(temp);
            Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            w.write(string);
            w.flush();
            w.close();
            // An exception from either the write or the move makes the method return false.
            if (useAuxiliaryFile) {
                BKFileManager.moveItemAtPath(temp, path);
            }
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Returns an initialized string containing a byte representation of the given array of bytes.
     * @param buffer A array of bytes representing a string.
     * @return An initialized string decoded from buffer with the default charset.
     */
    public static String getStringWithByteArray(
            @NonNull ArrayList<Byte> buffer
    ) {
        // Each Byte is unboxed, so a null element throws NullPointerException outside any catch.
        byte[] bytes = new byte[buffer.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(i);
        }
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(bytes, 0, bytes.length);
    }

    /**
     * Returns an initialized string containing a byte representation of the given array of bytes.
     * @param data Binary data that represents the text of the string.
     * @return An initialized string decoded from data with the default charset.
     */
    public static String getStringWithData(
            @NonNull byte[] data
    ) {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(data, 0, data.length);
    }

    /**
     * A string representation of double.
     * @param d The value to use for the return string.
     * @return A string representation of d.
     */
    public static String getStringWithDouble(
            double d
    ) {
        return String.valueOf(d);
    }

    /**
     * A string representation of integer.
     * @param i The value to use for the returned string.
     * @return A string representation of i.
     */
    public static String getStringWithInteger(
            long i
    ) {
        return String.valueOf(i);
    }

    /**
     * A string representation of the decimal value of longLong.
     * @param longLong The value to use for the returned string.
     * @return A string representation of longLong
     */
    public static String getStringWithLongLong(
            long longLong
    ) {
        return String.valueOf(longLong);
    }

    /**
     * A string consisting of the single character with the given code.
     * @param unicode An unicode value.
     * @return A string containing the character of unicode
     */
    public static String getStringWithUnicode(
            long unicode
    ) {
        // The cast keeps only the low 16 bits. 65 gives "A", and so does 65601, since 65601 =
        // 65536 + 65.
        return "" + (char)unicode;
    }

    /**
     * Returns a randomized string.
     * @param length The length of randomized string to fetch.
     * @return A randomized string.
     */
    public static String getRandomStringWithLength(
            int length
    ) {
        final String seeds = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int numberOfSeeds = seeds.length();
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 seeds. A length of 0 or less gives "".
            sb.append(seeds.charAt(r.nextInt(numberOfSeeds)));
        }
        return sb.toString();
    }

    /**
     * Returns a new string containing the characters of the string from the given index to the end.
     * @param string The original string.
     * @param fromIndex The location of a character in the string.
     * @return A new string containing the characters from fromIndex to the end.
     */
    public static String getSubstringFromIndex(
            @NonNull String string,
            int fromIndex
    ) {
        return string.substring(fromIndex);
    }

    /**
     * Returns a new string containing the characters of the string up to, but not including, the given index.
     * @param string The original string.
     * @param toIndex The end index (exclusive).
     * @return A new string containing the characters before toIndex.
     */
    public static String getSubstringToIndex(
            @NonNull String string,
            int toIndex
    ) {
        return string.substring(0, toIndex);
    }

    /**
     * Returns a new string containing the characters of the string that lie within a given range.
     * @param string The original string.
     * @param aRange A range within the string.
     * @return A new string containing the characters in aRange.
     */
    public static String getSubstringWithRange(
            @NonNull String string,
            @NonNull NSRange aRange
    ) {
        // The range is cast to int. A range reaching past the string throws
        // StringIndexOutOfBoundsException.
        return string.substring((int)aRange.location, (int)aRange.getMax());
    }

    /**
     * Returns a range in a string of a given substring.
     * @param string The original string.
     * @param aString The substring to find in the receiving string.
     * @return If aString is found in the receiver, returns the range of the first occurrence within the receiver’s range.
     */
    public static NSRange getRangeOfString(
            @NonNull String string,
            @NonNull String aString
    ) {
        // For example, "banana" with "na" gives (2, 2), and an empty aString gives (0, 0).
        int index = string.indexOf(aString);
        if (index < 0) {
            // Location marking "not found"
            return new NSRange(BaseKit.NotFound, 0);
        }
        return new NSRange(index, aString.length());
    }

    /**
     * Merges the contents of an array with all objects in the array.
     * @param array A array of objects.
     * @param aString A string (or nil for no separator).
     * @return A String formed by joining the objects in the array with separator. If the array has no elements, returns an empty string.
     */
    public static String joinValues(
            @NonNull ArrayList<String> array,
            @NonNull String aString
    ) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives "", and the separator goes only between items: [a, b, c] with "-"
        // gives "a-b-c".
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                sb.append(aString);
            }
            sb.append(array.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns a Boolean value that indicates whether the content of the receiver is equal to a given string.
     * @param string The original string.
     * @param aString The string with which to compare the receiving string.
     * @return YES if the content of the receiving string is equal to that of aString, otherwise NO.
     */
    public static boolean isEqualToString(
            @Nullable String string,
            @Nullable String aString
    ) {
        // Returns false whenever string is null, even if aString is also null.
        // isEqualToStringIgnoreNull treats two nulls as equal.
        return string != null && string.equals(aString);
    }

    /**
     * Returns a Boolean value that indicates whether the content of the receiver is equal to a given string.
     * @param string The original string.
     * @param aString The string with which to compare the receiving string.
     * @return YES if the content of the receiving string is equal to that of aString or both are null, otherwise NO.
     */
    public static boolean isEqualToStringIgnoreNull(
            @Nullable String string,
            @Nullable String aString
    ) {
        if (string != null && string.equals(aString)) {
            return true;
        }
        else if (string == null && aString == null) {
            return true;
        }
        return false;
    }

    /**
     * Compares two strings, accounting for representation variations, but ignoring case.
     * @param string The original string.
     * @param aString The string with which to compare the receiving string.
     * @return YES if the content of the receiving string is equal to that of aString, otherwise NO.
     */
    public static boolean isEqualToStringIgnoreCase(
            @Nullable String string,
            @Nullable String aString
    ) {
        // equalsIgnoreCase returns false for a null argument.
        return string != null && string.equalsIgnoreCase(aString);
    }

    /**
     * Returns a Boolean value that indicates whether a given string contains a given substring.
     * @param string The string in which to search.
     * @param aString The substring for which to find. aString must not be nil.
     * @return YES if the content of the receiving string includes other (which may be empty), otherwise NO.
     */
    public static boolean hasSubstring(
            @NonNull String string,
            @NonNull String aString
    ) {
        NSRange range = getRangeOfString(string, aString);
        // This must compare against the same location that getRangeOfString returns for "not
        // found". An empty aString is found at 0, so it always counts as contained.
        return range.location != BaseKit.NotFound;
    }

    /**
     * Returns true if given string is an e-mail address format, otherwise false.
     * @param string The string which should be validated as e-mail address format
     * @return Returns true if the given string has a valid syntax of e-mail address, otherwise false
     */
    public static boolean isEmailAddress(
            @NonNull String string
    ) {
        final Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(string);
        // matches() requires the whole string to fit the address pattern, so a trailing space
        // makes it fail.
        return matcher.matches();
    }

    /**
     * Compares a version in the form of "x.y.z" with the other version.
     * @param version1 A version string in the form of "x.y.z"
     * @param version2 The other version string in the form of "x.y.z"
     * @return 1 if version1 is larger than version2;
     *          0 if the two versions are equal;
     *         -1 if version1 is smaller than version2;
     */
    public static int compareVersion(
            @NonNull String version1,
            @NonNull String version2
    ) {
        ArrayList<String> v1 = getComponentsSeparatedByString(version1, ".");
        ArrayList<String> v2 = getComponentsSeparatedByString(version2, ".");
        // Only v1's component count drives the loop. "1.2" against "1.2.5" gives 0, while "1.2.5"
        // against "1.2" indexes past the end of v2 and throws IndexOutOfBoundsException.
        for (int i = 0; i < v1.size(); i++) {
            // Components compare as integers, so "1.10" is greater than "1.9". A non-numeric
            // component such as "2b" throws NumberFormatException to the caller.
            int iv1 = Integer.parseInt(v1.get(i));
            int iv2 = Integer.parseInt(v2.get(i));
            if (iv1 > iv2) {
                return 1;
            }
            else if (iv1 < iv2) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns one or more strings from a given string using regular expression.
     * @param string The string in which to search.
     * @param pattern The regular expression to match.
     * @param group The capture group of the string.
     * @return The strings which are captured
     */
    @Nullable
    public static String searchStringWithPattern(
            @NonNull String string,
            @NonNull String pattern,
            int group
    ) {
        try {
            // Only the first match is used. An invalid pattern or a group number above the
            // pattern's count gives null, and so does a group that took no part in the match.
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(string);
            boolean found = m.find();
            if (found) {
                return m.group(group);
            }
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Returns one or more strings from a given string using regular expression.
     * @param string The string in which to search.
     * @param pattern The regular expression to match.
     * @return The strings which are captured
     */
    @Nullable
    public static Matcher searchStringWithPattern(
            @NonNull String string,
            @NonNull String pattern
    ) {
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(string);
            boolean found = m.find();
            if (found) {
                // The returned matcher already sits on the first match, so callers read its groups
                // without calling find again.
                return m;
            }
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Returns a boolean value whether the given string matches the given pattern or not
     * @param string The string in which to search.
     * @param pattern The regular expression to match.
     * @return true if matches, otherwise false
     */
    public static boolean matchesStringWithPattern(
            String string,
            String pattern
    ) {
        try {
            Pattern p = Pattern.compile(pattern);
            // matches() requires the whole string to match. An invalid pattern or a null string
            // gives false.
            Matcher m = p.matcher(string);
            if (m.matches()) {
                return true;
            }
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Returns a byte array containing a string in a given encoding.
     * @param string The original string.
     * @param encoding The encoding
     * @return The byte array containing a string in a given encoding
     */
    @Nullable
    public static byte[] getDataUsingEncoding(
            @NonNull String string,
            @NonNull String encoding
    ) {
        try {
            // An unknown encoding name gives null.
            return string.getBytes(encoding);
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Returns a reversed string
     * @param string The string to reverse.
     * @return The reversed string
     */
    public static String getReversedString(
            @NonNull String string
    ) {
        // StringBuffer.reverse keeps surrogate pairs in order, so characters outside the Basic
        // Multilingual Plane survive.
        return new StringBuffer(string).reverse().toString();
    }

    /**
     * Returns a new string with whitespaces are trimmed
     * @param string The string which has whitespaces
     * @return A new string which has no whitespaces
     */
    public static String getStringByTrimmingWhitespaces(
            @NonNull String string
    ) {
        // Without flags, \s matches only ASCII whitespace, so a no-break space at either end
        // stays. Inner whitespace is left untouched.
        return string.replaceAll("(^\\s+)|(\\s+$)", "");
    }

    /**
     * Returns a new string with " " character is removed from the given string.
     * @param string The string which has " " characters
     * @return A new string which has no " " characters
     */
    public static String getStringByIgnoringSpace(
            @NonNull String string
    ) {
        // Only U+0020 is removed; tabs and newlines stay.
        return string.replaceAll(" ", "");
    }

    /**
     * Returns a new string with "\n" character is replaced by a space (" ").
     * @param string The string which has '\n' line-breaks
     * @return A new string which has no '\n' line-breaks
     */
    public static String getStringByIgnoringNewline(
            @NonNull String string
    ) {
        // "\r" is kept, so "\r\n" becomes "\r ".
        return string.replaceAll("\n", " ");
    }

    /**
     * Returns a new string with "\\n" character is replaced by a '\n'.
     * @param string The string which has '\n' line-breaks
     * @return A new string in which the character "\\n" in receiver is replaced with the "\n" linebreak character.
     */
    public static String getStringByUnescapingNewline(
            @NonNull String string
    ) {
        // The regex matches a backslash followed by "n", so those two characters become one
        // newline.
        return string.replaceAll("\\\\n", "\n");
    }

    /**
     * Returns a string made by appending a given string to the receiver.
     * @param string1 The string to first append
     * @param string2 The string to append after string1
     * @return A new string made by appending aString to the receiver.
     */
    public static String getStringByAppendingString(
            @NonNull String string1,
            @NonNull String string2
    ) {
        return string1.concat(string2);
    }

    /**
     * Returns a new string in which the characters in a specified range of the receiver are replaced by a given string.
     * @param string A string
     * @param aRange A range of characters in the string
     * @param aString A string with which to replace the characters in {aRange} of the receiving string.
     * @return A new string in which the characters in aRange are replaced by aString.
     */
    public static String getStringByReplacingCharactersInRange(
            @NonNull String string,
            @NonNull NSRange aRange,
            @NonNull String aString
    ) {
        // For example, "hello" with range (1, 3) and "X" gives "hXo". location plus length must
        // not exceed the string length.
        return string.substring(0, (int)aRange.location) + aString +
                string.substring((int)(aRange.location + aRange.length));
    }

    /**
     * Returns a new string made by appending to a specified string a given string, with a slash character if necessary.
     * @param string A path string
     * @param aString A path component
     * @return A new string made by appending to the receiving string a given string, with a slash character if necessary. If a separator already exists between string and aString, aString is not inserted. aString is not changed in any way.
     */
    public static String getStringByAppendingPathComponent(
            @NonNull String string,
            @NonNull String aString
    ) {
        // File joins with a single separator and normalises duplicates, so ("a/", "b") gives
        // "a/b". An empty string resolves against the root, giving "/b".
        File file = new File(string, aString);
        return file.getPath();
    }

    /**
     * Returns a new string made by deleting the last path component from the receiver, along with any final path separator.
     * @param string A path string
     * @return A new string made by deleting the last path component from the receiver, along with any final path separator.
     */
    public static String getStringByDeletingLastPathComponent(
            @NonNull String string
    ) {
        // getParent is null for a single component, so "b" gives "". The trailing separator is
        // dropped first, so "a/b/" gives "a", and "/a" gives "/".
        String parent = new File(string).getParent();
        if (parent != null) {
            return parent;
        }
        return "";
    }

    /**
     * Returns a new string made by appending to the receiver an extension separator followed by a given extension.
     * @param string A path string.
     * @param anExtension A extension not including the extension separator.
     * @return A new string made by appending to the receiver an extension separator followed by aString.
     */
    public static String getStringByAppendingPathExtension(
            @NonNull String string,
            @NonNull String anExtension
    ) {
        // The dot is always inserted, even when anExtension is empty.
        return String.format("%s.%s", string, anExtension);
    }

    /**
     * Returns a new string made by deleting any trailing path extension (including the extension separator) from the receiver.
     * @param string A path string.
     * @return A new string made by deleting any trailing path extension (including the extension separator) from the receiver.
     */
    public static String getStringByDeletingPathExtension(
            @NonNull String string
    ) {
        // split drops trailing empty pieces, so a name such as "name." has no extension and is
        // returned unchanged.
        String[] parts = string.split("\\.");
        String extension = parts.length > 1 ? parts[parts.length - 1] : null;
        if (extension != null) {
            // A last piece containing "/" means the final dot sits in a directory name, so
            // "dir.v2/file" is returned unchanged.
            if (!extension.contains("/")) {
                // Removes the dot and the extension. For example, "a/b.txt" (length 7, extension
                // 3) keeps its first 3 characters, giving "a/b".
                return string.substring(0, string.length() - (1 + extension.length()));
            }
        }
        return string;
    }

    /**
     * Returns a new string containing the receiver’s last path component, with the extension replaced with a given extension.
     * @param string A path string
     * @param anExtension A path extension
     * @return A new string made by replacing the extension of the last path component in the receiver with aString.
     */
    public static String getStringByReplacingPathExtension(
            @NonNull String string,
            @NonNull String anExtension
    ) {
        // For example, "a/b.txt" with "md" gives "a/b.md". A path without an extension just gains
        // one, so "a/b" gives "a/b.md".
        String normalizedString = getStringByDeletingPathExtension(string);
        return getStringByAppendingPathExtension(normalizedString, anExtension);
    }

    /**
     * Returns the last path component of a path string.
     * @param string A path string
     * @return The name of the last component of the path.
     */
    public static String getLastPathComponent(
            @NonNull String string
    ) {
        // A trailing separator is ignored, so "a/b/" gives "b".
        return new File(string).getName();
    }

    /**
     * Returns the filename extension of a path string.
     * @param string A path string
     * @return A string representing the filename’s extension. If the receiver represents a file in the file system, only the final component should be used as the aString argument. If there is no extension or extensions cannot be obtained, returns an empty string.
     */
    public static String getPathExtension(
            @NonNull String string
    ) {
        // This splits the same way as getStringByDeletingPathExtension. "a/b.tar.gz" gives "gz",
        // while "dir.v2/file" and "name." give "".
        String[] parts = string.split("\\.");
        String extension = parts.length > 1 ? parts[parts.length - 1] : null;
        if (extension != null) {
            if (extension.contains("/")) {
                extension = null;
            }
        }
        return extension != null ? extension : "";
    }

    /**
     * Returns a Unicode precomposed string for the receiving string.
     * @param string The original string.
     * @return A Unicode precomposed string.
     */
    public static String getPrecomposedStringWithCanonicalMapping(
            @NonNull String string
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Normalizer2 needs API 24. Older devices get the string back unnormalised, so "e"
            // followed by a combining acute stays two characters there.
            return Normalizer2.getNFCInstance().normalize(string);
        }
        return string;
    }

    /**
     * Splits the string into non-empty sub-strings on a specified delimiter.
     * @param string The original string.
     * @param delimiter The delimiter
     * @return An array containing the non-empty sub-strings that are delimited by aString, in the order in which they appear in the original string.
     */
    @NonNull
    public static ArrayList<String> getNonEmptyComponentsSeparatedByString(
            @NonNull String string,
            @NonNull String delimiter
    ) {
        ArrayList<String> array = getComponentsSeparatedByString(string, delimiter);
        // The one-element list names the value to strip, so "a,,b," gives [a, b].
        return NSArray.getArrayByRemovingObjectsInArray(array, new ArrayList<String>() {{ add(""); }});
    }

    /**
     * Splits the string into sub-strings on a specified delimiter.
     * @param string The original string.
     * @param delimiter The delimiter
     * @return An array containing the sub-strings that are delimited by aString, in the order in which they appear in the original string. If this string does not contain aString, the array contains a single element consisting of the original string.
     */
    @NonNull
    public static ArrayList<String> getComponentsSeparatedByString(
            @NonNull String string,
            @NonNull String delimiter
    ) {
        // Pattern.quote makes the delimiter literal, so "." splits on dots rather than on any
        // character. The limit of -1 keeps trailing empty strings: "a,b," gives [a, b, ""] and ""
        // gives [""].
        return new ArrayList<String>(Arrays.asList(
                string.split(Pattern.quote(delimiter), -1)
        ));
    }

    /**
     * Returns an array containing substrings from the receiver that have been divided by characters in a given set.
     * @param string The original string.
     * @param aSet The character set on which to split the receiver.
     * @return An array containing substrings from the receiver, divided by the characters in aSet.
     */
    @NonNull
    public static ArrayList<String> getComponentsSeparatedByCharactersInSet(
            @NonNull String string,
            @NonNull NSCharacterSet aSet
    ) {
        // The limit of -1 keeps trailing empty strings, as in getComponentsSeparatedByString.
        return new ArrayList<String>(Arrays.asList(
            string.split(aSet.getPattern(), -1)
        ));
    }

    /**
     * Returns the NSInteger value of the receiver’s text.
     * @param string The original string.
     * @return The integer value of the receiver’s text.
     */
    public static int integerValue(
            @NonNull String string
    ) {
        try {
            // No trimming is done, so " 5", "5.0" and values beyond int range all give 0, the same
            // as "0".
            return Integer.parseInt(string);
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Returns the Long int value of the receiver’s text.
     * @param string The original string.
     * @return The long value of the receiver’s text.
     */
    public static long longValue(
            @NonNull String string
    ) {
        try {
            // No trimming is done, so " 5" and values beyond long range give 0, the same as "0".
            return Long.parseLong(string);
        }
        catch (Exception e) {}
        return (long)0;
    }

    /**
     * Returns the float value of the receiver’s text.
     * @param string The original string.
     * @return The float value of the receiver’s text.
     */
    public static float floatValue(
            @NonNull String string
    ) {
        try {
            // parseFloat ignores surrounding whitespace and accepts forms such as "1e3", "NaN" and
            // "Infinity". Anything else gives 0.
            return Float.parseFloat(string);
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Returns the double value of the receiver’s text.
     * @param string The original string.
     * @return The double value of the receiver’s text.
     */
    public static double doubleValue(
            @NonNull String string
    ) {
        try {
            // parseDouble ignores surrounding whitespace and accepts forms such as "1e3", "NaN"
            // and "Infinity". Anything else gives 0.
            return Double.parseDouble(string);
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Returns an HTML encoded string.
     * @param string The original string.
     * @return An HTML encoded string
     */
    public static String HTMLEncodedString(
            @NonNull String string
    ) {
        // replaceAll takes a regex, but none of these targets contains a metacharacter and no
        // replacement contains "$" or "\", so each call acts as a plain replace.
        String returnString = string;
        // "&" goes first so that the entities added below are not escaped again
        returnString = returnString.replaceAll("&", "&amp;");
        returnString = returnString.replaceAll("\"", "&quot;");
        returnString = returnString.replaceAll("'", "&apos;");
        returnString = returnString.replaceAll("<", "&lt;");
        returnString = returnString.replaceAll(">", "&gt;");
        returnString = returnString.replaceAll("‘", "&lsquo;");
        returnString = returnString.replaceAll("’", "&rsquo;");
        returnString = returnString.replaceAll("“", "&ldquo;");
        returnString = returnString.replaceAll("”", "&rdquo;");
        returnString = returnString.replaceAll("•", "&bull;");
        returnString = returnString.replaceAll("…", "&hellip;");
        returnString = returnString.replaceAll("¡", "&iexcl;");
        returnString = returnString.replaceAll("¢", "&cent;");
        returnString = returnString.replaceAll("£", "&pound;");
        returnString = returnString.replaceAll("¤", "&curren;");
        returnString = returnString.replaceAll("¥", "&yen;");
        returnString = returnString.replaceAll("¦", "&brvbar;");
        returnString = returnString.replaceAll("§", "&sect;");
        returnString = returnString.replaceAll("¨", "&uml;");
        returnString = returnString.replaceAll("©", "&copy;");
        returnString = returnString.replaceAll("ª", "&ordf;");
        returnString = returnString.replaceAll("«", "&laquo;");
        returnString = returnString.replaceAll("¬", "&not;");
        returnString = returnString.replaceAll("    ", "&shy;");
        returnString = returnString.replaceAll("®", "&reg;");
        returnString = returnString.replaceAll("¯", "&macr;");
        returnString = returnString.replaceAll("°", "&deg;");
        returnString = returnString.replaceAll("±" + "       ", "&plusmn;");
        returnString = returnString.replaceAll("²", "&sup2;");
        returnString = returnString.replaceAll("³", "&sup3;");
        returnString = returnString.replaceAll("´", "&acute;");
        returnString = returnString.replaceAll("µ", "&micro;");
        returnString = returnString.replaceAll("¶", "&para;");
        returnString = returnString.replaceAll("·", "&middot;");
        returnString = returnString.replaceAll("¸", "&cedil;");
        returnString = returnString.replaceAll("¹", "&sup1;");
        returnString = returnString.replaceAll("º", "&ordm;");
        returnString = returnString.replaceAll("»", "&raquo;");
        returnString = returnString.replaceAll("¼", "&frac14;");
        returnString = returnString.replaceAll("½", "&frac12;");
        returnString = returnString.replaceAll("¾", "&frac34;");
        returnString = returnString.replaceAll("¿", "&iquest;");
        returnString = returnString.replaceAll("×", "&times;");
        returnString = returnString.replaceAll("÷", "&divide;");
        returnString = returnString.replaceAll("À", "&Agrave;");
        returnString = returnString.replaceAll("Á", "&Aacute;");
        returnString = returnString.replaceAll("Â", "&Acirc;");
        returnString = returnString.replaceAll("Ã", "&Atilde;");
        returnString = returnString.replaceAll("Ä", "&Auml;");
        returnString = returnString.replaceAll("Å", "&Aring;");
        returnString = returnString.replaceAll("Æ", "&AElig;");
        returnString = returnString.replaceAll("Ç", "&Ccedil;");
        returnString = returnString.replaceAll("È", "&Egrave;");
        returnString = returnString.replaceAll("É", "&Eacute;");
        returnString = returnString.replaceAll("Ê", "&Ecirc;");
        returnString = returnString.replaceAll("Ë", "&Euml;");
        returnString = returnString.replaceAll("Ì", "&Igrave;");
        returnString = returnString.replaceAll("Í", "&Iacute;");
        returnString = returnString.replaceAll("Î", "&Icirc;");
        returnString = returnString.replaceAll("Ï", "&Iuml;");
        returnString = returnString.replaceAll("Ð", "&ETH;");
        returnString = returnString.replaceAll("Ñ", "&Ntilde;");
        returnString = returnString.replaceAll("Ò", "&Ograve;");
        returnString = returnString.replaceAll("Ó", "&Oacute;");
        returnString = returnString.replaceAll("Ô", "&Ocirc;");
        returnString = returnString.replaceAll("Õ", "&Otilde;");
        returnString = returnString.replaceAll("Ö", "&Ouml;");
        returnString = returnString.replaceAll("Ø", "&Oslash;");
        returnString = returnString.replaceAll("Ù", "&Ugrave;");
        returnString = returnString.replaceAll("Ú", "&Uacute;");
        returnString = returnString.replaceAll("Û", "&Ucirc;");
        returnString = returnString.replaceAll("Ü", "&Uuml;");
        returnString = returnString.replaceAll("Ý", "&Yacute;");
        returnString = returnString.replaceAll("Þ", "&THORN;");
        returnString = returnString.replaceAll("ß", "&szlig;");
        returnString = returnString.replaceAll("à", "&agrave;");
        returnString = returnString.replaceAll("á", "&aacute;");
        returnString = returnString.replaceAll("â", "&acirc;");
        returnString = returnString.replaceAll("ã", "&atilde;");
        returnString = returnString.replaceAll("ä", "&auml;");
        returnString = returnString.replaceAll("å", "&aring;");
        returnString = returnString.replaceAll("æ", "&aelig;");
        returnString = returnString.replaceAll("ç", "&ccedil;");
        returnString = returnString.replaceAll("è", "&egrave;");
        returnString = returnString.replaceAll("é", "&eacute;");
        returnString = returnString.replaceAll("ê", "&ecirc;");
        returnString = returnString.replaceAll("ë", "&euml;");
        returnString = returnString.replaceAll("ì", "&igrave;");
        returnString = returnString.replaceAll("í", "&iacute;");
        returnString = returnString.replaceAll("î", "&icirc;");
        returnString = returnString.replaceAll("ï", "&iuml;");
        returnString = returnString.replaceAll("ð", "&eth;");
        returnString = returnString.replaceAll("ñ", "&ntilde;");
        returnString = returnString.replaceAll("ò", "&ograve;");
        returnString = returnString.replaceAll("ó", "&oacute;");
        returnString = returnString.replaceAll("ô", "&ocirc;");
        returnString = returnString.replaceAll("õ", "&otilde;");
        returnString = returnString.replaceAll("ö", "&ouml;");
        returnString = returnString.replaceAll("ø", "&oslash;");
        returnString = returnString.replaceAll("ù", "&ugrave;");
        returnString = returnString.replaceAll("ú", "&uacute;");
        returnString = returnString.replaceAll("û", "&ucirc;");
        returnString = returnString.replaceAll("ü", "&uuml;");
        returnString = returnString.replaceAll("ý", "&yacute;");
        returnString = returnString.replaceAll("þ", "&thorn;");
        returnString = returnString.replaceAll("ÿ", "&yuml;");
        return returnString;
    }

    /**
     * Returns an HTML decoded string.
     * @param string The original string.
     * @return An HTML decoded string
     */
    public static String HTMLDecodedString(
            @NonNull String string
    ) {
        // Named entities are replaced one at a time in the order listed, then numeric references
        // are handled below.
        String returnString = string;
        returnString = returnString.replaceAll("&nbsp;", "\u00a0");
        returnString = returnString.replaceAll("&ensp;", "\u2002");
        returnString = returnString.replaceAll("&emsp;", "\u2003");
        returnString = returnString.replaceAll("&thinsp;", "\u2009");
        returnString = returnString.replaceAll("&quot;", "\"");
        returnString = returnString.replaceAll("&apos;", "'");
        returnString = returnString.replaceAll("&amp;", "&");
        returnString = returnString.replaceAll("&lt;", "<");
        returnString = returnString.replaceAll("&gt;", ">");
        returnString = returnString.replaceAll("&lsquo;", "‘");
        returnString = returnString.replaceAll("&rsquo;", "’");
        returnString = returnString.replaceAll("&ldquo;", "“");
        returnString = returnString.replaceAll("&rdquo;", "”");
        returnString = returnString.replaceAll("&bull;", "•");
        returnString = returnString.replaceAll("&hellip;", "…");
        returnString = returnString.replaceAll("&iexcl;", "¡");
        returnString = returnString.replaceAll("&cent;", "¢");
        returnString = returnString.replaceAll("&pound;", "£");
        returnString = returnString.replaceAll("&curren;", "¤");
        returnString = returnString.replaceAll("&yen;", "¥");
        returnString = returnString.replaceAll("&brvbar;", "¦");
        returnString = returnString.replaceAll("&sect;", "§");
        returnString = returnString.replaceAll("&uml;", "¨");
        returnString = returnString.replaceAll("&copy;", "©");
        returnString = returnString.replaceAll("&ordf;", "ª");
        returnString = returnString.replaceAll("&laquo;", "«");
        returnString = returnString.replaceAll("&not;", "¬");
        returnString = returnString.replaceAll("&shy;", "    ");
        returnString = returnString.replaceAll("&reg;", "®");
        returnString = returnString.replaceAll("&macr;", "¯");
        returnString = returnString.replaceAll("&deg;", "°");
        returnString = returnString.replaceAll("&plusmn;", "±" + "       ");
        returnString = returnString.replaceAll("&sup2;", "²");
        returnString = returnString.replaceAll("&sup3;", "³");
        returnString = returnString.replaceAll("&acute;", "´");
        returnString = returnString.replaceAll("&micro;", "µ");
        returnString = returnString.replaceAll("&para;", "¶");
        returnString = returnString.replaceAll("&middot;", "·");
        returnString = returnString.replaceAll("&cedil;", "¸");
        returnString = returnString.replaceAll("&sup1;", "¹");
        returnString = returnString.replaceAll("&ordm;", "º");
        returnString = returnString.replaceAll("&raquo;", "»");
        returnString = returnString.replaceAll("&frac14;", "¼");
        returnString = returnString.replaceAll("&frac12;", "½");
        returnString = returnString.replaceAll("&frac34;", "¾");
        returnString = returnString.replaceAll("&iquest;", "¿");
        returnString = returnString.replaceAll("&times;", "×");
        returnString = returnString.replaceAll("&divide;", "÷");
        returnString = returnString.replaceAll("&Agrave;", "À");
        returnString = returnString.replaceAll("&Aacute;", "Á");
        returnString = returnString.replaceAll("&Acirc;", "Â");
        returnString = returnString.replaceAll("&Atilde;", "Ã");
        returnString = returnString.replaceAll("&Auml;", "Ä");
        returnString = returnString.replaceAll("&Aring;", "Å");
        returnString = returnString.replaceAll("&AElig;", "Æ");
        returnString = returnString.replaceAll("&Ccedil;", "Ç");
        returnString = returnString.replaceAll("&Egrave;", "È");
        returnString = returnString.replaceAll("&Eacute;", "É");
        returnString = returnString.replaceAll("&Ecirc;", "Ê");
        returnString = returnString.replaceAll("&Euml;", "Ë");
        returnString = returnString.replaceAll("&Igrave;", "Ì");
        returnString = returnString.replaceAll("&Iacute;", "Í");
        returnString = returnString.replaceAll("&Icirc;", "Î");
        returnString = returnString.replaceAll("&Iuml;", "Ï");
        returnString = returnString.replaceAll("&ETH;", "Ð");
        returnString = returnString.replaceAll("&Ntilde;", "Ñ");
        returnString = returnString.replaceAll("&Ograve;", "Ò");
        returnString = returnString.replaceAll("&Oacute;", "Ó");
        returnString = returnString.replaceAll("&Ocirc;", "Ô");
        returnString = returnString.replaceAll("&Otilde;", "Õ");
        returnString = returnString.replaceAll("&Ouml;", "Ö");
        returnString = returnString.replaceAll("&Oslash;", "Ø");
        returnString = returnString.replaceAll("&Ugrave;", "Ù");
        returnString = returnString.replaceAll("&Uacute;", "Ú");
        returnString = returnString.replaceAll("&Ucirc;", "Û");
        returnString = returnString.replaceAll("&Uuml;", "Ü");
        returnString = returnString.replaceAll("&Yacute;", "Ý");
        returnString = returnString.replaceAll("&THORN;", "Þ");
        returnString = returnString.replaceAll("&szlig;", "ß");
        returnString = returnString.replaceAll("&agrave;", "à");
        returnString = returnString.replaceAll("&aacute;", "á");
        returnString = returnString.replaceAll("&acirc;", "â");
        returnString = returnString.replaceAll("&atilde;", "ã");
        returnString = returnString.replaceAll("&auml;", "ä");
        returnString = returnString.replaceAll("&aring;", "å");
        returnString = returnString.replaceAll("&aelig;", "æ");
        returnString = returnString.replaceAll("&ccedil;", "ç");
        returnString = returnString.replaceAll("&egrave;", "è");
        returnString = returnString.replaceAll("&eacute;", "é");
        returnString = returnString.replaceAll("&ecirc;", "ê");
        returnString = returnString.replaceAll("&euml;", "ë");
        returnString = returnString.replaceAll("&igrave;", "ì");
        returnString = returnString.replaceAll("&iacute;", "í");
        returnString = returnString.replaceAll("&icirc;", "î");
        returnString = returnString.replaceAll("&iuml;", "ï");
        returnString = returnString.replaceAll("&eth;", "ð");
        returnString = returnString.replaceAll("&ntilde;", "ñ");
        returnString = returnString.replaceAll("&ograve;", "ò");
        returnString = returnString.replaceAll("&oacute;", "ó");
        returnString = returnString.replaceAll("&ocirc;", "ô");
        returnString = returnString.replaceAll("&otilde;", "õ");
        returnString = returnString.replaceAll("&ouml;", "ö");
        returnString = returnString.replaceAll("&oslash;", "ø");
        returnString = returnString.replaceAll("&ugrave;", "ù");
        returnString = returnString.replaceAll("&uacute;", "ú");
        returnString = returnString.replaceAll("&ucirc;", "û");
        returnString = returnString.replaceAll("&uuml;", "ü");
        returnString = returnString.replaceAll("&yacute;", "ý");
        returnString = returnString.replaceAll("&thorn;", "þ");
        returnString = returnString.replaceAll("&yuml;", "ÿ");
        // Numeric character references, replaced from the end so earlier offsets stay valid
        final Pattern pattern = Pattern.compile("&#([0-9]+);");
        ArrayList<MatchResult> matches = PatternUtils.getMatchesInString(pattern, returnString);
        for (MatchResult result : NSArray.getReversedArray(matches)) {
            // Group 1 is the digit run between "&#" and ";".
            String unicodeString = returnString.substring(
                    result.start(1),
                    result.end(1));
            // The digits pass through longValue, which gives 0 for a run too long for a long, and
            // then getStringWithUnicode, which keeps only the low 16 bits. So "&#233;" becomes
            // "é".
            String character = getStringWithUnicode(longValue(unicodeString));
            // The range covers the whole reference, including "&#" and ";". For example, "&#65;"
            // at offset 0 gives (0, 5).
            NSRange range = new NSRange(
                    result.start(0),
                    result.end(0) - result.start(0));
            returnString = NSString.getStringByReplacingCharactersInRange(
                    returnString,
                    range,
                    character
            );
        }
        return returnString;
    }

    /**
     * Returns an URL encoded string.
     */
    public static String URLEncodedString(
            @NonNull String string
    ) {
        String returnString = string;
        try {
            // URLEncoder produces form encoding: a space becomes "+", and only letters, digits and
            // ".-*_" stay unescaped.
            returnString = URLEncoder.encode(returnString, "UTF-8");
        }
        catch (Exception e) {}
        return returnString;
    }

    /**
     * Returns an URL decoded string.
     */
    public static String URLDecodedString(
            @NonNull String string
    ) {
        String returnString = string;
        try {
            // "+" decodes to a space. A malformed "%" escape throws IllegalArgumentException,
            // which is caught, so the input comes back unchanged.
            returnString = URLDecoder.decode(returnString, "UTF-8");
        }
        catch (Exception e) {}
        return returnString;
    }

    /**
     * Returns an MD5-hashed byte array of the string.
     */
    public static byte[] md5Hash(
            @NonNull String string
    ) {
        BKHash h = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.MD5);
        h.updateString(string);
        return h.digest();
    }

    /**
     * Returns MD5 hashed hex string of the string, or null if the string is empty.
     */
    public static String md5String(
            @NonNull String string
    ) {
        String md5 = null;
        // Empty input returns null rather than the digest of zero bytes.
        if (string.length() > 0) {
            byte[] md = md5Hash(string);
            md5 = NSData.hexString(md);
        }
        return md5;
    }

    /**
     * Returns an SHA-256-hashed byte array of the string.
     */
    public static byte[] sha256Hash(
            @NonNull String string
    ) {
        BKHash h = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.SHA256);
        h.updateString(string);
        return h.digest();
    }

    /**
     * Returns SHA-256 hashed hex string of the string, or null if the string is empty.
     */
    public static String sha256String(
            @NonNull String string
    ) {
        // Empty input returns null rather than the digest of zero bytes.
        String sha256 = null;
        if (string.length() > 0) {
            byte[] md = sha256Hash(string);
            sha256 = NSData.hexString(md);
        }
        return sha256;
    }

    /**
     * The byte array of a given string encoded as UTF-8.
     * @param string The string to encode.
     * @return The byte array of a given string encoded as UTF-8.
     */
    @Nullable
    public static byte[] UTF8String(
            @NonNull String string
    ) {
        // Every Java platform must support UTF-8, so the lookup by name succeeds.
        return getDataUsingEncoding(string, "UTF-8");
    }

    /**
     * Returns an array of non-empty sub-string by splitting the string by comma
     * @param string The string to split.
     * @return An array of non-empty sub-string by splitting the string by comma
     */
    public static <T> ArrayList<T> values(
            @NonNull String string
    ) {
        // The cast is unchecked, so elements are always Strings whatever T is, and reading them as
        // another type fails at the caller with ClassCastException. For example, " a, ,b " gives
        // [a, b].
        ArrayList<T> array = new ArrayList<T>();
        for (String value : getComponentsSeparatedByString(string, ",")) {
            String element = getStringByTrimmingWhitespaces(value);
            if (element.length() > 0) {
                array.add((T)element);
            }
        }
        return array;
    }

    /**
     * Returns an array of non-empty sub-string by splitting the string by semi-colon
     * @param string The string to split.
     * @return An array of non-empty sub-string by splitting the string by semi-colon
     */
    public static <T> ArrayList<T> options(
            @NonNull String string
    ) {
        // Same as values, but split on ";".
        ArrayList<T> array = new ArrayList<T>();
        for (String value : getComponentsSeparatedByString(string, ";")) {
            String element = getStringByTrimmingWhitespaces(value);
            if (element.length() > 0) {
                array.add((T)element);
            }
        }
        return array;
    }

    /**
     * Parses given string for comma-separated key=value pairs; quoted values have their quotes removed
     * (ex: 'a="x y",b=1' results in {"a":"x y","b":"1"}).
     * @param string The parameter string to parse.
     * @return A map of the parsed keys and values.
     */
    public static <T> HashMap<String, T> params(
            @NonNull String string
    ) {
        HashMap<String, T> params = new HashMap<String, T>();
        // A key is a run without "=", "," or a space and must be followed directly by "=". A value
        // is either quoted text, which may contain commas, or everything up to the next comma,
        // spaces included. For example, 'a="x, y",b=2 ' gives a → "x, y" and b → "2 ".
        final Pattern pattern = Pattern.compile("([^=, ]+)=(\"([^\"]*)\"|[^,]+)");
        Matcher m = pattern.matcher(string);
        while (m.find()) {
            String k = m.group(1);
            String v = m.group(2);
            if (v.startsWith("\"")) {
                // Group 3 is the text inside the quotes, so the quotes themselves are dropped.
                v = m.group(3);
            }
            // A repeated key keeps the value of its last occurrence.
            params.put(k, (T)v);
        }
        return params;
    }

    /**
     * Returns a time interval in milliseconds parsed from the string.
     * @param string A string representing time interval (ex. '3.15', '01:25', '10:12.5', '01:02:03')
     * @return The time interval in milliseconds, or 0 if the string holds no number.
     */
    public static long timeInterval(
            @NonNull String string
    ) {
        // Group 1 is the first "digits:", group 2 the second, and group 3 the fractional part.
        // "01:25" sets only group 1, "01:02:03" sets groups 1 and 2, and "10:12.5" sets groups 1
        // and 3. Only the first match is examined, but the chosen format is applied to the whole
        // string.
        Matcher m = searchStringWithPattern(string, "([0-9]+:)?([0-9]+:)?[0-9]+(\\.[0-9]+)?");
        if (m != null) {
            if (m.group(1) != null) {
                if (m.group(3) != null) {
                    if (m.group(2) != null) {
                        return NSDate.getTimeWithString(string, "HH:mm:ss.SSS");
                    }
                    else {
                        return NSDate.getTimeWithString(string, "mm:ss.SSS");
                    }
                }
                else {
                    if (m.group(2) != null) {
                        return NSDate.getTimeWithString(string, "HH:mm:ss");
                    }
                    else {
                        return NSDate.getTimeWithString(string, "mm:ss");
                    }
                }
            }
            else {
                // Without a colon the string is read as seconds, so "3.15" gives 3150. floatValue
                // parses the whole string, so text around the number yields 0.
                return (long)(floatValue(string) * 1000.0f);
            }
        }
        // A string with no digits at all gives 0.
        return 0;
    }

    /**
     * Returns a boolean value whether the string has a substring at a start.
     * @param string A string
     * @return A boolean value whether the string has a substring at a start.
     */
    public static boolean hasPrefix(
            @NonNull String string,
            @NonNull String aString
    ) {
        // An empty prefix always matches.
        if(string.startsWith(aString))
            return true;
        return false;
    }

    /**
     * Returns a boolean value whether the string has a substring at a end.
     * @param string A string
     * @return A boolean value whether the string has a substring at a end.
     */
    public static boolean hasSuffix(
            @NonNull String string,
            @NonNull String aString
    ) {
        // An empty suffix always matches.
        if(string.endsWith(aString))
            return true;
        return false;
    }

    /**
     * Measures the string as one unwrapped line: the width of the whole string and the height of a
     * single font spacing, whatever newlines it holds.
     */
    public static Size getSizeWithFont(
            @NonNull String string,
            @NonNull UIFont uiFont
    ) {
        TextPaint paint = uiFont.getPaint();
        float textWidth = paint.measureText(string);
        float textHeight = paint.getFontSpacing();
        return new Size(textWidth, textHeight);
    }

    /**
     * Left-aligned overload with no line limit.
     */
    public static void drawInRect(
            @NonNull String string,
            @NonNull Canvas canvas,
            @NonNull Rect rect,
            @NonNull UIFont uiFont,
            int color,
            float lineSpacing,
            @NonNull NSParagraphStyle.NSLineBreakMode lineBreakMode
    ) {
        drawInRect(string, canvas, rect, uiFont, color, lineSpacing, lineBreakMode, NSText.NSTextAlignment.Left, 0);
    }

    public static void drawAtPoint(
            @NonNull String string,
            @NonNull Canvas canvas,
            @NonNull Point point,
            @NonNull UIFont uiFont,
            int color,
            float lineSpacing
    ) {
        TextPaint paint_ = uiFont.getPaint();
        paint_.setTextAlign(Paint.Align.LEFT);
        paint_.setColor(color);

        // point.y is the text baseline, not the top of the text.
        canvas.drawText(string, point.x, point.y, uiFont.getPaint());
    }

    /**
     * Overload passing a lineSpacing of 0.
     */
    public static void drawAtPoint(
            @NonNull String string,
            @NonNull Canvas canvas,
            @NonNull Point point,
            @NonNull UIFont uiFont,
            int color
    ) {
        drawAtPoint(string, canvas, point, uiFont, color, 0);
    }

    public static Size getBoundingSize(
            @NonNull String string,
            @NonNull Size size,
            @NonNull UIFont uiFont,
            float lineSpacing,
            @NonNull NSParagraphStyle.NSLineBreakMode lineBreakMode
    ) {
        return getBoundingSize(string, size, uiFont, lineSpacing, lineBreakMode, 0);
    }

    /**
     * Wraps the string to the rect through StringUtils.getBoundingText, then draws the resulting
     * lines. lines of 0 sets no line limit.
     */
    public static void drawInRect(
            @NonNull String string,
            @NonNull Canvas canvas,
            @NonNull Rect rect,
            @NonNull UIFont uiFont,
            int color,
            float lineSpacing,
            @NonNull NSParagraphStyle.NSLineBreakMode lineBreakMode,
            @NonNull NSText.NSTextAlignment nsTextAlignment,
            int lines
    ) {
        TextPaint paint_ = uiFont.getPaint();
        String boundingText = StringUtils.getBoundingText(string, rect.size(), paint_, lineSpacing, lineBreakMode, lines);

        // split drops trailing empty strings, so trailing newlines add no lines to the count used
        // for centring.
        String[] texts = boundingText.split("\n");
        // The lines are centred as one block. For example, rect.y 0, height 100 and 3 lines at 20
        // spacing give startY 20. A block taller than the rect starts above rect.y.
        float startY = rect.y + (rect.height  - texts.length * paint_.getFontSpacing()) / 2;

        float textX;
        float textY;

        // With CENTER alignment, the x passed to drawText is the line's midpoint, which is why the
        // left case adds half the measured width.
        paint_.setTextAlign(Paint.Align.CENTER);
        paint_.setColor(color);

        for (String text : texts) {
            float textWidth = paint_.measureText(text);
            textX = rect.x + textWidth / 2;
            // drawText takes a baseline. Line top plus font spacing minus descent puts the
            // descenders at the bottom of each line's slot.
            textY = (paint_.getFontSpacing() - paint_.descent()) +
                    startY;

            if (nsTextAlignment == NSText.NSTextAlignment.Center) {
                textX = rect.getMidX();
            }
            if (nsTextAlignment == NSText.NSTextAlignment.Right) {
                textX = rect.getMaxX() - textWidth / 2;
            }
            canvas.drawText(text, textX, textY, paint_);
            // Rows advance by the font spacing alone. lineSpacing only reaches getBoundingText.
            startY += paint_.getFontSpacing();
        }
    }

    /**
     * @param string A string of text
     * @param uiImage A image drawn beside the text
     * @param canvas The canvas
     * @param rect The drawing area
     * @param uiFont The font used to draw the text
     * @param color The color used to draw the text
     * @param lineSpacing The line spacing
     * @param lineBreakMode The line break mode
     * @param nsTextAlignment Text alignment of the text
     * @param lines If non zero, the number of lines to use
     * @param contentMode The content mode used to size the image
     * @param clipToBounds Whether image clip to bounds or not
     * @param margin The margins that are the distance between the text and the image
     */
    public static void drawInRectWithImage(
            @NonNull String string,
            @NonNull UIImage uiImage,
            @NonNull Canvas canvas,
            @NonNull Rect rect,
            @NonNull UIFont uiFont,
            int color,
            float lineSpacing,
            @NonNull NSParagraphStyle.NSLineBreakMode lineBreakMode,
            @NonNull NSText.NSTextAlignment nsTextAlignment,
            int lines,
            @NonNull UIView.UIViewContentMode contentMode,
            boolean clipToBounds,
            float       margin
    ) {
        TextPaint paint_ = uiFont.getPaint();

        Size imageSize = ImageUtils.getBoundingSize(uiImage.getDrawable(), uiImage.getScale(), rect, contentMode, clipToBounds);

        // Text wraps in the width left after the image and margin. For example, a rect 300 wide
        // with a 60-wide image and a margin of 10 leaves 230.
        Size textSize = new Size(rect.width - (imageSize.width + margin), rect.height);
        String boundingText = StringUtils.getBoundingText(string, textSize, paint_, lineSpacing, lineBreakMode, lines);

        String[] texts = boundingText.split("\n");
        float startY = rect.y + (rect.height  - texts.length * paint_.getFontSpacing()) / 2;

        float textX;
        float textY, textWidth = 0;

        paint_.setTextAlign(Paint.Align.CENTER);
        paint_.setColor(color);

        for (String text : texts) {
            textWidth = paint_.measureText(text);
            // With Align.CENTER, x is the middle of the line, so left-aligned text starts at
            // rect.x plus the image width plus the margin.
            textX = rect.x + textWidth / 2 + imageSize.width + margin;
            textY = (paint_.getFontSpacing() - paint_.descent()) +
                    startY;

            if (nsTextAlignment == NSText.NSTextAlignment.Center) {
                // Centred text is centred in the space to the right of the image, so the rect's
                // midpoint shifts by half of the image width plus the margin.
                textX = rect.getMidX() + (imageSize.width + margin) / 2;
            }
            if (nsTextAlignment == NSText.NSTextAlignment.Right) {
                textX = rect.getMaxX() - textWidth / 2;
            }
            canvas.drawText(text, textX, textY, paint_);
            startY += paint_.getFontSpacing();
        }

        // The drawable's bounds are set to the full rect size below and then scaled by
        // imageSize/rect, so it is drawn at exactly imageSize. For example, a 200×100 rect with a
        // 50×50 image scales by 0.25 and 0.5 and draws 50×50.
        float scaleX = imageSize.width / rect.width;
        float scaleY = imageSize.height / rect.height;

        // The image is centred vertically in the rect. dx starts at the left edge, which is the
        // placement used for left alignment.
        float dy = rect.y + (rect.height  - imageSize.height) / 2;
        float dx = rect.x;

        if (nsTextAlignment == NSText.NSTextAlignment.Center) {
            // textWidth here still holds the width of the last line drawn by the loop above, so
            // the image is placed against that line's width.
            dx = dx + (rect.width - textWidth) / 2 -  (imageSize.width + margin) / 2;
        }
        if (nsTextAlignment == NSText.NSTextAlignment.Right) {
            dx = dx + (rect.width - textWidth) - (imageSize.width + margin);
        }
        
        // save and restore keep the translate and scale from leaking into the caller's canvas
        // state.
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scaleX, scaleY);
        // These bounds must stay the same rect size that scaleX and scaleY were computed against.
        // Changing one without the other changes the drawn image size.
        uiImage.getDrawable().setBounds(0, 0, (int) rect.width, (int) rect.height);
        uiImage.getDrawable().draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the bounding size of the receiver’s text, when rendered with the font specified by uiFont.
     * @param string A string of text
     * @param size The container’s size
     * @param uiFont The font used to draw the text
     * @param lineSpacing The line spacing
     * @param lineBreakMode The line break mode
     * @param lines If non zero, the number of lines to use
     * @return The bounding size
     */
    public static Size getBoundingSize(
            @NonNull String string,
            @NonNull Size size,
            @NonNull UIFont uiFont,
            float lineSpacing,
            @NonNull NSParagraphStyle.NSLineBreakMode lineBreakMode,
            int lines
    ) {
        TextPaint paint_ = uiFont.getPaint();
        String boundingText = StringUtils.getBoundingText(string, size, paint_, lineSpacing, lineBreakMode, lines);
        float textWidth = 0, textHeight = 0;
        for (String text : boundingText.split("\n")) {
            textWidth = Math.max(textWidth, paint_.measureText(text));
            textHeight += paint_.getFontSpacing();
        }
        return new Size(textWidth, textHeight);
    }

    public static int compare(
            String s1,
            String s2
    ) {
        // A null sorts as "", so compare(null, "") is 0 and null comes before "a". The order is
        // compareTo's UTF-16 code unit order.
        return safeString(s1).compareTo(safeString(s2));
    }

    public static String safeString(String arg) {
        return arg == null ? "" : arg;
    }
}
