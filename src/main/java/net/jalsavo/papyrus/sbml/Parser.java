/*
 * Parses a set of files into a Document through a native parser. The version and the delegate
 * fixed at construction go with each call, so the native side can ask the delegate for a file's
 * text by name through getTextWithContentsOfFileNamed. A zero result becomes null.
 */
package net.jalsavo.papyrus.sbml;

public class Parser {

    public static interface Delegate extends Logger.Delegate {
        String getTextWithContentsOfFileNamed(Parser parser, String filename);
    }

    private final float mSbmlVersion;
    private final Delegate mDelegate;

    private native long nativeParseFiles(float sbmlVersion, Delegate delegator, PropMap propMap,
            PropMap globalMap, String[] files);

    public Parser(Delegate delegator, float sbmlVersion) {
        this.mDelegate = delegator;
        this.mSbmlVersion = sbmlVersion;
    }

    public Document parseFiles(String[] files, PropMap propMap, PropMap globalMap) {
        long nativeDocument = nativeParseFiles(this.mSbmlVersion, this.mDelegate,
                propMap, globalMap, files);

        return nativeDocument != 0 ? new Document(nativeDocument) : null;
    }
}
