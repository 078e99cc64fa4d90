package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NSDictionaryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HashMap<String, Object> dict(Object... pairs) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            dict.put((String) pairs[i], pairs[i + 1]);
        }
        return dict;
    }

    @Test
    public void typedGettersConvertStringsNumbersAndBooleans() {
        HashMap<String, Object> d = dict("int", "42", "real", "2.5", "num", 3.0, "bool", true,
                "yes", "yes", "YES", "YES", "no", "no", "one", 1, "text", "abc",
                "time", "86400", "url", "http://host/a", "price", "12,000원");

        assertEquals(42L, NSDictionary.getNumberForKey(d, "int"));
        assertEquals(2.5, NSDictionary.getNumberForKey(d, "real").doubleValue(), 0);
        assertNull(NSDictionary.getNumberForKey(d, "text"));
        assertEquals(7, NSDictionary.getNumberForKey(d, "missing", 7));
        assertEquals(7, NSDictionary.getIntegerForKey(d, "text", 7));
        assertEquals(2.5f, NSDictionary.getFloatForKey(d, "real"), 0);
        assertEquals(0f, NSDictionary.getFloatForKey(d, "text"), 0);

        assertEquals("3", NSDictionary.getStringForKey(d, "num"));
        assertEquals("yes", NSDictionary.getStringForKey(d, "bool"));
        assertEquals("x", NSDictionary.getStringForKey(d, "missing", "x"));
        assertEquals("12000", NSDictionary.getDigitsForKey(d, "price"));

        assertTrue(NSDictionary.getBoolForKey(d, "bool"));
        assertTrue(NSDictionary.getBoolForKey(d, "yes"));
        assertTrue(NSDictionary.getBoolForKey(d, "one"));
        assertFalse(NSDictionary.getBoolForKey(d, "YES"));
        assertTrue(NSDictionary.getBoolForKey(d, "YES", true));
        assertFalse(NSDictionary.getBoolForKey(d, "no", true));
        assertTrue(NSDictionary.getBoolForKey(d, "missing", true));

        assertEquals(new Date(86400000L), NSDictionary.getDateForKey(d, "time"));
        assertEquals(new Date(0), NSDictionary.getDateForKey(d, "text", new Date(0)));
        assertEquals(Uri.parse("http://host/a"), NSDictionary.getURLForKey(d, "url"));

        assertNull(NSDictionary.getStringForKey(null, "text"));
        assertFalse(NSDictionary.getBoolForKey(null, "bool"));
    }

    @Test
    public void containersAreReadByTypeAndSafeVariantsNeverGiveNull() {
        HashMap<String, Object> inner = dict("usesCache", "yes");
        HashMap<String, Object> d = dict("Book", inner, "list", new ArrayList<Object>(Arrays.asList("a", "b")),
                "params", "a=1,b=\"x, y\"", "values", " a, ,b ", "text", "abc");

        assertEquals("yes", NSDictionary.getObjectAtPath(d, "Book/usesCache"));
        assertNull(NSDictionary.getObjectAtPath(d, "Book/usesCache/deeper"));
        assertNull(NSDictionary.getObjectAtPath(d, "Nothing/usesCache"));

        assertEquals(inner, NSDictionary.getDictionaryForKey(d, "Book"));
        assertNull(NSDictionary.getDictionaryForKey(d, "text"));
        assertTrue(NSDictionary.getSafeDictionaryForKey(d, "text").isEmpty());
        assertEquals(2, NSDictionary.getArrayForKey(d, "list").size());
        assertNull(NSDictionary.getArrayForKey(d, "text"));
        assertTrue(NSDictionary.getSafeArrayForKey(null, "list").isEmpty());

        HashMap<String, Object> params = NSDictionary.getParamsForKey(d, "params");
        assertEquals("1", params.get("a"));
        assertEquals("x, y", params.get("b"));
        assertEquals(inner, NSDictionary.getParamsForKey(d, "Book"));
        assertTrue(NSDictionary.getParamsForKey(d, "missing").isEmpty());
        assertEquals(Arrays.asList("a", "b"), NSDictionary.getValuesForKey(d, "values"));
        assertNull(NSDictionary.getValuesForKey(d, "list"));
    }

    @Test
    public void variablesFlattenNestedDictionariesAndLocalizationComesFirst() {
        HashMap<String, Object> product = dict("title", "Book", "price", 1000,
                "localization", dict("en", dict("title", "A Book")), "list", new ArrayList<Object>());
        HashMap<String, String> variables = NSDictionary.toVariables(product);
        assertEquals("Book", variables.get("title"));
        assertEquals("1000", variables.get("price"));
        assertEquals("A Book", variables.get("localization.en.title"));
        assertFalse(variables.containsKey("list"));

        HashMap<String, String> data = new HashMap<String, String>();
        NSDictionary.addEntriesFromDictionary(data, product, "cover-product.");
        assertEquals("Book", data.get("cover-product.title"));

        assertEquals("A Book", NSDictionary.getLocalizedStringForKey(product, "title", "en"));
        assertEquals("A Book", NSDictionary.getLocalizedStringForKey(variables, "title", "en"));
        assertEquals("Book", NSDictionary.getLocalizedStringForKey(product, "title", "ko"));
    }

    @Test
    public void writtenDictionaryReadsBackAndAMissingFileGivesAnEmptyOne() throws Exception {
        String path = new File(tmp.getRoot(), "sub/dir/data.xml").getPath();
        HashMap<String, Object> d = dict("title", "x", "when", new Date(1000), "list",
                new ArrayList<Object>(Arrays.asList(1, "two")), "nested", dict("n", 1L));
        assertTrue(NSDictionary.writeToFile(d, path, true));
        assertEquals(d, NSDictionary.getDictionaryWithContentsOfFile(path));
        assertEquals(1, new File(path).getParentFile().list().length);

        assertTrue(NSDictionary.getDictionaryWithContentsOfFile(path + ".missing").isEmpty());
    }

    @Test
    public void mutationHelpers() {
        HashMap<String, Object> d = dict("a", 1, "b", 2, "c", 3);
        HashMap<String, Object> other = dict("a", 1, "b", 2);
        NSDictionary.removeObjectsForKeys(d, other.keySet());
        assertEquals(dict("c", 3), d);
        NSDictionary.setDictionary(d, other);
        assertEquals(other, d);
        assertEquals(dict("a", 9, "b", 2), NSDictionary.getDictionaryByAddingEntriesFromDictionary(other, dict("a", 9)));
        HashMap<String, String> variables = new HashMap<String, String>();
        NSDictionary.setValueForKey(variables, "10%", "discount-rate", "product.");
        assertEquals("10%", variables.get("product.discount-rate"));
        NSDictionary.setValueForKey(variables, null, "discount-rate", "product.");
        assertTrue(variables.isEmpty());
    }
}
