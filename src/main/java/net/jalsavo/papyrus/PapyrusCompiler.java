/*
 * Turns SBML sources into compiled books, pages or parsed documents, supplying the device
 * environment and resources the shared compiler needs. Each static entry point builds a fresh
 * instance and sets the font factory and resource loader for that run. It computes environment
 * variables from the real screen and passes them with a version number to a Compiler or Parser.
 * During compilation the compiler calls back into this object to read files, size objects and
 * images, and write log messages. While an object is being sized, its length resolver, node and
 * properties sit in fields so PapyrusObjectHelper can query them through the Impl methods.
 */
package net.jalsavo.papyrus;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.Parser;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.sbml.ScreenSpec;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCompiler implements Compiler.Delegate, PapyrusObjectHelper.Impl {

    /**
     * Both are set by each entry method before a Compiler or Parser is built; the file, image and
     * font callbacks read them.
     */
    private PapyrusFontFactory mFontFactory;
    private PapyrusResourceLoader mResourceLoader;

    /**
     * Created lazily; maps generated file names to in-memory SBML text, and each entry is removed
     * the first time it is read.
     */
    private HashMap<String, String> mTextFiles;

    /**
     * Written by getEnvVarsForLandscape and passed with mHighResolution to image lookups, so image
     * sizes follow the orientation last used for the environment.
     */
    private boolean mLandscape;
    private boolean mHighResolution;

    /**
     * Built on the first non-image object and reused for later size requests on this instance.
     */
    private PapyrusObjectHelper mObjectHelper;
    /**
     * Non-null only inside getObjectSize while PapyrusObjectView computes a size; the Impl methods
     * read them in that window.
     */
    private LengthResolver mLengthResolver;
    private Node mObjectNode;
    private PropMap mObjectProps;

    //--------------------------------------------------------------------------------
    // Compiler Entry Points
    //--------------------------------------------------------------------------------

    public static Book compileBook(PapyrusBook papyrusBook, PapyrusBook.Orientation orientation) {
        // Each call uses a new instance, so per-run fields such as the text map and object state
        // are not shared between compilations.
        return new PapyrusCompiler().compileBook_(papyrusBook, orientation);
    }

    public static Page compilePage(PapyrusBook papyrusBook, String pageId, String documentName, Size screenSize) {
        return new PapyrusCompiler().compilePage_(papyrusBook, pageId, documentName, screenSize);
    }

    public static Page compilePage(PapyrusPage papyrusPage, String pageId, Size screenSize) {
        return new PapyrusCompiler().compilePage_(papyrusPage, pageId, screenSize);
    }

    /**
     * Compiles SBML given as a string rather than a file by registering it under a generated name.
     */
    public static Page compilePage(String text,
                                   PapyrusFontFactory fontFactory,
                                   PapyrusResourceLoader resourceLoader,
                                   HashMap<String, String> variables,
                                   Size screenSize) {
        return new PapyrusCompiler().compilePage_(text, fontFactory, resourceLoader, variables, screenSize);
    }

    public static Page compilePage(String[] files,
                                   PapyrusFontFactory fontFactory,
                                   PapyrusResourceLoader resourceLoader,
                                   HashMap<String, String> variables,
                                   Size screenSize) {
        return new PapyrusCompiler().compilePage_(files, fontFactory, resourceLoader, variables, screenSize);
    }

    public static Document parseDocument(String[] files, PapyrusBook papyrusBook, PapyrusBook.Orientation orientation) {
        return new PapyrusCompiler().parseDocument_(files, papyrusBook, orientation);
    }

    //--------------------------------------------------------------------------------
    // Compiling SBML Files
    //--------------------------------------------------------------------------------

    protected Book compileBook_(PapyrusBook papyrusBook, PapyrusBook.Orientation orientation) {
        // Fonts are chosen per orientation here, while the page and parse paths use the book's
        // default font factory.
        mFontFactory = papyrusBook.getFontFactoryForOrientation(orientation);
        mResourceLoader = papyrusBook.getResourceLoader();

        String bonFile = mResourceLoader.getResourcePathWithName("book.bon");
        ArrayList<String> layouts = PapyrusBook.getLayoutNamesForOrientation(orientation);

        // The screen spec uses the real screen size turned to the requested orientation.
        ScreenSpec screenSpec = getScreenSpecForPageSize(getLayoutSizeForOrientation(orientation));
        BookCompileParams params = BookCompileParams.load(bonFile, layouts, screenSpec);
        if (params == null) {
            Log.e("PapyrusBook", "failed to load book information from: '" + papyrusBook.getIdentifier() + "'");
            return null;
        }

        // Base properties are merged over what the bon file loaded, replacing keys with the same
        // name.
        params.props.putAll(PapyrusBook.getBaseProperties());

        // Margin scale multiplies the four page margins and both gutters; with scale 0.5 a top
        // margin of 40 becomes 20. A scale of exactly 1 skips the work.
        if (papyrusBook.getMarginScale() != 1.0f) {
            Book.Layout layout = params.layout;
            params.layout.pageMarginTop *= papyrusBook.getMarginScale();
            params.layout.pageMarginBottom *= papyrusBook.getMarginScale();
            params.layout.pageMarginLeft *= papyrusBook.getMarginScale();
            params.layout.pageMarginRight *= papyrusBook.getMarginScale();
            params.layout.pageGutterLeft *= papyrusBook.getMarginScale();
            params.layout.pageGutterRight *= papyrusBook.getMarginScale();
            params.layout = layout;
        }

        // Spacing scale is written only when it differs from 1, leaving the loaded value in place
        // otherwise.
        if (papyrusBook.getSpacingScale() != 1.0f) {
            params.spacingScale = papyrusBook.getSpacingScale();
        }

        PropMap variables = getEnvVarsForOrientation(orientation);
        // Float.parseFloat throws NumberFormatException for a version string that is not a number.
        float version = Float.parseFloat(papyrusBook.getSbmlVersion());

        Compiler compiler = new Compiler(this, version, mFontFactory, variables);
        Book book = compiler.compileBook(params);
        // On failure the layout names are joined for the log, two layouts giving "a, b", and null
        // is returned.
        if (book == null) {
            ArrayList<String> names = new ArrayList<>();
            for (String layout : layouts) {
                names.add(layout);
            }
            Log.e("PapyrusBook", "book compilation failed [" + NSString.joinValues(names, ", ") + "]");
            return null;
        }

        return book;
    }

    protected Page compilePage_(PapyrusBook papyrusBook, String pageId, String documentName, Size screenSize) {
        // Falls back to the book's main document when the name is empty or not found; a missing
        // section id yields null.
        Document document = getDocumentForBook(papyrusBook, documentName);
        Section section = document.findSectionById(pageId);
        if (section != null) {
            mFontFactory = papyrusBook.getFontFactory();
            mResourceLoader = papyrusBook.getResourceLoader();

            // Page compilation always uses portrait environment variables, whatever screen size is
            // passed in.
            PropMap variables = getEnvVarsForLandscape(false);
            float version = Float.parseFloat(papyrusBook.getSbmlVersion());

            Compiler compiler = new Compiler(this, version, mFontFactory, variables);
            // The page layout takes the caller's size directly, plus status bar height and bottom
            // edge from BaseKit.
            return compiler.compilePage(section, getPageLayoutForPageSize(screenSize));
        }
        return null;
    }

    protected Page compilePage_(PapyrusPage papyrusPage, String sectionId, Size screenSize) {
        Document document = papyrusPage.getImpl().getDocument();
        Section section = document.findSectionById(sectionId);
        if (section != null) {
            mFontFactory = papyrusPage.getFontFactory();
            mResourceLoader = papyrusPage.getResourceLoader();

            PropMap variables = getEnvVarsForLandscape(false);
            // The version comes from the library-wide SBML version rather than from a book.
            float version = Float.parseFloat(Sbml.getSbmlVersion());

            Compiler compiler = new Compiler(this, version, mFontFactory, variables);
            return compiler.compilePage(section, getPageLayoutForPageSize(screenSize));
        }
        return null;
    }

    protected Page compilePage_(String[] files,
                                PapyrusFontFactory fontFactory,
                                PapyrusResourceLoader resourceLoader,
                                HashMap<String, String> variables,
                                Size screenSize) {
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;

        ScreenSpec screenSpec = getScreenSpecForPageSize(screenSize);
        PageCompileParams params = new PageCompileParams(files, screenSpec);
        // Page base properties are merged on top of the params' own properties.
        params.props.putAll(PapyrusPage.getBaseProperties());

        // The caller's variables override the computed environment; see getEnvVarsWithVariables.
        PropMap compileVars = getEnvVarsWithVariables(variables);
        float version = Float.parseFloat(Sbml.getSbmlVersion());

        Compiler compiler = new Compiler(this, version, mFontFactory, compileVars);
        return compiler.compilePage(params);
    }

    protected Page compilePage_(String text,
                                PapyrusFontFactory fontFactory,
                                PapyrusResourceLoader resourceLoader,
                                HashMap<String, String> variables,
                                Size screenSize) {
        // The text is stored under a generated .sbml name; when the parser asks for that file,
        // getTextWithContentsOfFileNamed returns the stored text.
        String file = getFileNameForText(text, "sbml");
        return compilePage_(new String[]{file}, fontFactory, resourceLoader, variables, screenSize);
    }

    //--------------------------------------------------------------------------------
    // Parsing SBML Files
    //--------------------------------------------------------------------------------

    protected Document parseDocument_(String[] files, PapyrusBook papyrusBook, PapyrusBook.Orientation orientation) {
        mFontFactory = papyrusBook.getFontFactory();
        mResourceLoader = papyrusBook.getResourceLoader();

        // Parsing does not compile, so only base properties and environment variables are
        // supplied; no screen spec or page layout is involved.
        PropMap fileProps = new PropMap(PapyrusBook.getBaseProperties());
        PropMap envVars = getEnvVarsForOrientation(orientation);
        float version = Float.parseFloat(papyrusBook.getSbmlVersion());

        Parser parser = new Parser(this, version);
        return parser.parseFiles(files, fileProps, envVars);
    }

    private Document getDocumentForBook(PapyrusBook papyrusBook, String documentName) {
        Document document;

        // Null and empty names both select the default document.
        if (documentName != null && documentName.length() > 0) {
            document = papyrusBook.getDocumentNamed(documentName);
            if (document == null) {
                document = papyrusBook.getDocument();
            }
        } else {
            document = papyrusBook.getDocument();
        }

        return document;
    }

    private String getFileNameForText(String text, String ext) {
        // Synchronized on this instance, like the lookup, so registering and consuming text do not
        // interleave.
        synchronized(this) {
            long t = (new Date()).getTime();
            // The name is the current time in milliseconds plus the extension, so 12345 and sbml
            // give "12345.sbml". Null text still yields a name but stores nothing.
            String fileName = String.format("%d.%s", t, ext);
            if (text != null) {
                if (mTextFiles == null) {
                    mTextFiles = new HashMap<String, String>();
                }
                mTextFiles.put(fileName, text);
            }
            return fileName;
        }
    }

    private String getTextForFileWithName(String fileName) {
        synchronized(this) {
            String text = null;
            if (mTextFiles != null) {
                text = mTextFiles.get(fileName);
            }
            // Entries are removed once read, so a second request for the same name falls back to
            // the resource loader.
            if (text != null) {
                mTextFiles.remove(fileName);
            }
            return text;
        }
    }

    private PropMap getEnvVarsForOrientation(PapyrusBook.Orientation orientation) {
        boolean l = orientation == PapyrusBook.Orientation.LANDSCAPE ? true : false;
        return getEnvVarsForLandscape(l);
    }

    private PropMap getEnvVarsWithVariables(HashMap<String, String> variables) {
        // A missing ORIENTATION becomes an empty string and so portrait; only the exact value
        // "landscape" selects landscape.
        String value = NSString.safeString(NSDictionary.getStringForKey(variables, "ORIENTATION"));
        boolean l = value.equals("landscape");
        PropMap vars = getEnvVarsForLandscape(l);
        // Caller variables are copied last, so any key they share with the computed ones,
        // ORIENTATION included, wins.
        vars.putAll(variables);
        return vars;
    }

    private PropMap getEnvVarsForLandscape(boolean l) {
        // Side effect: later image size and cache lookups use this orientation.
        mLandscape = l;
        Size realSize = BaseKit.getRealScreenSize();
        // w and h are the short and long sides in pixels whatever the current rotation, so the
        // physical values below do not depend on orientation.
        float w = Math.min(realSize.width, realSize.height);
        float h = Math.max(realSize.width, realSize.height);

        // Dividing by dpi gives inches, and the diagonal follows from Pythagoras: 1080 by 1920 at
        // 420 dpi gives rw about 2.571, rh about 4.571 and a diagonal about 5.245.
        double dpi = BaseKit.getRealScreenDPI();
        double rw = w / dpi;
        double rh = h / dpi;
        double rs = Math.sqrt(Math.pow(rw, 2) + Math.pow(rh, 2));

        // Adding 0.5 and truncating rounds positive values: the diagonal to one decimal (5.245
        // becomes 5.2) and the sides to two (2.57 and 4.57). The ratio is long over short, here
        // about 1.778.
        double SCREEN_SIZE = ((int)(rs * 10.0 + 0.5)) / 10.0;
        double SCREEN_WIDTH = ((int)(rw * 100.0 + 0.5)) / 100.0;
        double SCREEN_HEIGHT = ((int)(rh * 100.0 + 0.5)) / 100.0;
        double SCREEN_RATIO = Math.max(SCREEN_WIDTH, SCREEN_HEIGHT) / Math.min(SCREEN_WIDTH, SCREEN_HEIGHT);

        PropMap vars = new PropMap();
        vars.put("DEVICE", BaseKit.isTablet() ? "iPad" : "iPhone");
        vars.put("ORIENTATION", l ? "landscape" : "portrait");
        vars.put("OS", "Android");
        // Locale.US keeps a dot as decimal separator; %f prints six decimals, so 5.2 appears as
        // "5.200000".
        vars.put("SCREEN_RATIO", String.format(Locale.US, "%f", SCREEN_RATIO));
        vars.put("SCREEN_SIZE", String.format(Locale.US, "%f", SCREEN_SIZE));
        vars.put("SCREEN_WIDTH", String.format(Locale.US, "%f", SCREEN_WIDTH));
        vars.put("SCREEN_HEIGHT", String.format(Locale.US, "%f", SCREEN_HEIGHT));

        return vars;
    }

    //--------------------------------------------------------------------------------
    // Page Layout
    //--------------------------------------------------------------------------------

    private Size getLayoutSizeForOrientation(PapyrusBook.Orientation orientation) {
        // Landscape puts the long side first: a 1080 by 1920 screen yields 1920 by 1080, and
        // portrait yields 1080 by 1920.
        Size screenSize = BaseKit.getRealScreenSize();

        float width, height;
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
            width = Math.max(screenSize.width, screenSize.height);
            height = Math.min(screenSize.width, screenSize.height);
        } else {
            width = Math.min(screenSize.width, screenSize.height);
            height = Math.max(screenSize.width, screenSize.height);
        }

        return new Size(width, height);
    }

    private Page.Layout getPageLayoutForPageSize(Size pageSize) {
        Page.Layout layout = new Page.Layout();
        layout.width = pageSize.width;
        layout.height = pageSize.height;
        layout.statusBarHeight = BaseKit.getStatusBarHeight();
        layout.edgeBottom = BaseKit.getScreenEdgeBottom();
        return layout;
    }

    private ScreenSpec getScreenSpecForPageSize(Size pageSize) {
        ScreenSpec screenSpec = new ScreenSpec();
        screenSpec.width = pageSize.width;
        screenSpec.height = pageSize.height;
        screenSpec.density = BaseKit.getDisplayMetrics().densityDpi;
        // Scale is fixed at 1 here; density comes from the display metrics' densityDpi.
        screenSpec.scale = 1.0f;
        screenSpec.dpFactor = DisplayUtils.DP2PX(1.0f);
        screenSpec.statusBarHeight = BaseKit.getStatusBarHeight();
        screenSpec.edgeBottom = BaseKit.getScreenEdgeBottom();
        return screenSpec;
    }

    //--------------------------------------------------------------------------------
    // Compiler.Delegate Methods (Files)
    //--------------------------------------------------------------------------------

    @Override
    public String getTextWithContentsOfFileNamed(Parser parser, String fileName) {
        // Text registered by compilePage_ is checked first and passed through the loader's text
        // handling; otherwise the name is resolved to a resource path, and an unknown name returns
        // null.
        String text = getTextForFileWithName(fileName);
        if (text == null) {
            String path = mResourceLoader.getResourcePathWithName(fileName);
            if (path != null) {
                text = mResourceLoader.getStringWithContentsOfFile(path);
            }
        } else {
            text = mResourceLoader.getStringWithContentsOfText(text);
        }
        return text;
    }

    //--------------------------------------------------------------------------------
    // Compiler.Delegate Methods (Objects)
    //--------------------------------------------------------------------------------

    @Override
    public Size getObjectSize(Compiler compiler,
                              Rect rcBoundary,
                              LengthResolver lengthResolver,
                              Node objectNode,
                              String objectType,
                              PropMap props) {

        // Image objects are sized from the resource loader without the object helper. With the
        // type fixed to "sbml:image", its first character is 's', so the name is read from the
        // "filename" property.
        if (objectType.equals("sbml:image")) {
            String imageName = (objectType.charAt(0) == 'b') ? props.get("image") : props.get("filename");
            return getSizeForImageNamed(imageName);
        }

        if (mObjectHelper == null) {
            mObjectHelper = new PapyrusObjectHelper(this);
        }

        // These fields hold only until the reset below; the helper reads them through the Impl
        // methods while getSizeForType runs.
        mLengthResolver = lengthResolver;
        mObjectNode = objectNode;
        mObjectProps = props;

        Size size = PapyrusObjectView.getSizeForType(objectType, mObjectHelper, rcBoundary);

        // Cleared so later Impl calls cannot see a previous object's node or properties.
        mLengthResolver = null;
        mObjectNode = null;
        mObjectProps = null;

        return size;
    }

    @Override
    public Size getObjectOutline(Compiler compiler,
                                 String objectType,
                                 PropMap props,
                                 boolean vertical,
                                 Vector<Float> outPath) {
        // No outline is supplied for any object type, and outPath is left untouched.
        return null;
    }

    @Override
    public void writeLogMessage(Object sender, String message, String type) {
        // Only ERROR and WARNING reach the app log, formatted as "[ERROR] message"; other types
        // are dropped.
        if (type.equals("ERROR") || type.equals("WARNING")) {
            String log = String.format("[%s] %s", type, message);
            BKAppDelegate.getSharedDelegate().writeLogMessage(log);
        }
    }

    //--------------------------------------------------------------------------------
    // Accessing Images
    //--------------------------------------------------------------------------------

    @Override
    public Size getSizeForImageNamed(String imageName) {
        // A result with zero or negative width or height becomes 0 by 0, so callers see a single
        // empty value for unknown images.
        Size imageSize = mResourceLoader.getSizeForImageNamed(imageName, mLandscape, mHighResolution);
        if (imageSize.width > 0 && imageSize.height > 0) {
            return imageSize;
        }
        return new Size(0, 0);
    }

    @Override
    public UIImage getCachedImageNamed(String imageName) {
        // Uses the same orientation and resolution flags as size lookups.
        return mResourceLoader.cachedImageNamed(imageName, mLandscape, mHighResolution);
    }

    //--------------------------------------------------------------------------------
    // PapyrusObjectHelper.Impl Methods
    //--------------------------------------------------------------------------------

    @Override
    public float resolveLengthValueForProperty(String propertyName, String value) {
        // Valid only during getObjectSize; outside it mLengthResolver is null.
        return mLengthResolver.resolveLength(mObjectNode, propertyName, value);
    }

    @Override
    public String getValueForProperty(String propName) {
        return mObjectProps.get(propName);
    }

    @Override
    public FontSpec getFontSpec() {
        return ObjectHelper.makeFontSpec(mObjectNode, mObjectProps);
    }

    @Override
    public Rect getBoundary() {
        // Objects sized through this helper always see an empty boundary, not the compiler's
        // rcBoundary.
        return new Rect(0, 0, 0 ,0);
    }

    @Override
    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }
}
