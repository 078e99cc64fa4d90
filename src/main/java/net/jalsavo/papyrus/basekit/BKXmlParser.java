/*
 * Turns XML text, a file or a URL into nested hash maps, using a new parser object per call. Each
 * element becomes a map holding its attributes under "__attrs__" and its trimmed text under
 * "__text__", and child elements are stored in lists keyed by element name, while the root element
 * is stored as a single map under its name. A stack of open element maps follows the pull parser's
 * tag events, and a text buffer is flushed into the current element whenever a tag starts or ends.
 * Namespace URIs found in the given map add their prefix to element names, and any parse failure
 * yields null instead of a partial result.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BKXmlParser {
    private HashMap<String, String> mNamespaces;
    private HashMap<String, Object> mXmlDom;
    private ArrayList<HashMap<String, Object>> mDictStack;
    private StringBuilder mTextInProgress;
    private Exception mParseError;

    public static Object parseText(String text, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseText_(text, namespaces);
    }

    public static Object parseContentsOfFile(String filename, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseContentsOfFile_(filename, namespaces);
    }

    public static Object parseContentsOfURL(Uri url, HashMap<String, String> namespaces) {
        BKXmlParser parser = new BKXmlParser();
        parser.setNamespaces(namespaces);
        return parser.parseContentsOfURL_(url, namespaces);
    }

    private void setNamespaces(HashMap<String, String> namespaces) {
        mNamespaces = namespaces;
    }

    private Object parseText_(String text, HashMap<String, String> namespaces) {
        // The text is already decoded, so it is encoded as UTF-8 and the parser is told to read
        // it as UTF-8 regardless of the declared encoding.
        ByteArrayInputStream stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        return parseStream(stream, namespaces);
    }

    private Object parseContentsOfFile_(String filename, HashMap<String, String> namespaces) {
        String text = NSString.getStringWithContentsOfFile(filename);
        // A file or URL that cannot be read gives null without parsing.
        return (text != null) ? parseText_(text, namespaces) : null;
    }

    private Object parseContentsOfURL_(Uri url, HashMap<String, String> namespaces) {
        String text = NSString.getStringWithContentsOfURL(url);
        return (text != null) ? parseText_(text, namespaces) : null;
    }

    private Object parseStream(InputStream stream, HashMap<String, String> namespaces) {
        // For "<a x=\"1\"><b>hi</b><b/></a>" the result is {a: {__attrs__: {x: "1"}, b:
        // [{__attrs__: {}, __text__: "hi"}, {__attrs__: {}}]}}.
        mXmlDom = new HashMap<>();
        // The stack starts with the result map itself, so a stack size of 1 means the root element
        // is being opened.
        mDictStack = new ArrayList<>(NSArray.getArrayWithObjects(mXmlDom));
        mParseError = null;

        try {
            XmlPullParser parser = createParser();
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        didEndDocument();
                        break;
                    case XmlPullParser.START_TAG:
                        didStartElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    case XmlPullParser.END_TAG:
                        didEndElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
                        break;
                    case XmlPullParser.TEXT:
                        didFoundCharacters(parser.getText());
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            mParseError = e;
        }

        // The stack is dropped after every parse; the result map is kept and returned only when no
        // exception occurred.
        mDictStack = null;
        return (mParseError == null) ? mXmlDom : null;
    }

    private void didStartElement(String elementName, String namespace, HashMap<String, Object> attributes) {
        HashMap<String, Object> dict = (HashMap<String, Object>)NSArray.getLastObject(mDictStack);
        // Text gathered before this tag belongs to the parent, so it is stored there before the
        // child is pushed.
        flushText(dict);
        HashMap<String, Object> child = new HashMap<>();

        // Only element names get a prefix; attribute names stay as the parser gives them. With
        // {"urn:x": "x"}, an element named "item" in namespace "urn:x" is stored as "x:item".
        if (mNamespaces != null && namespace != null) {
            String tag = NSDictionary.getStringForKey(mNamespaces, namespace);
            if (tag != null) {
                elementName = String.format("%s:%s", tag, elementName);
            }
        }

        child.put("__attrs__", attributes);
        // Nested elements are always put in lists, even when a name occurs once, so readers index
        // them the same way; the root is the only element stored as a single map.
        if (mDictStack.size() > 1) {
            ArrayList<HashMap<String, Object>> childs = (ArrayList<HashMap<String, Object>>)dict.get(elementName);
            if (childs == null) {
                childs = new ArrayList<>();
                dict.put(elementName, childs);
            }
            childs.add(child);
        } else {
            dict.put(elementName, child);
        }
        mDictStack.add(child);
    }

    private void didFoundCharacters(String text) {
        if (mTextInProgress == null) {
            mTextInProgress = new StringBuilder();
        }
        mTextInProgress.append(text);
    }

    private void flushText(HashMap<String, Object> dict) {
        if (mTextInProgress != null) {
            String text = NSString.getStringByTrimmingWhitespaces(mTextInProgress.toString());
            if (text != null && text.length() > 0) {
                Object previous = dict.get("__text__");
                // Text split by child elements is joined without a separator: "<p>x<i/>y</p>"
                // gives p the text "xy".
                dict.put("__text__", (previous != null) ? previous + text : text);
            }
            mTextInProgress = null;
        }
    }

    private void didEndElement(String elementName, String namespace, HashMap<String, Object> attributes) {
        HashMap<String, Object> dict = (HashMap<String, Object>)NSArray.getLastObject(mDictStack);
        // Text gathered since the previous tag is trimmed and stored on the element being
        // closed. The buffer is then cleared, so an element with no new text gets no "__text__"
        // key.
        flushText(dict);
        // The closed element is popped, so following text and tags go to its parent.
        NSArray.removeLastObject(mDictStack);
        mTextInProgress = null;
    }

    private void didEndDocument() {
        mTextInProgress = null;
    }

    // -------------------------------------------------------------------------------------------------
    // Helpers (XmlPullParser)
    // -------------------------------------------------------------------------------------------------

    private XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return the local name and getNamespace return the URI,
        // which the prefix lookup in didStartElement needs.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    /**
     * At an end tag the attribute count is -1, so the loop is skipped and the map stays empty.
     */
    private HashMap<String, Object> getAttributeDict(XmlPullParser parser) {
        HashMap<String,Object> attribDict = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attribDict.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attribDict;
    }
}
