/*
 * Adapts a PapyrusPage to PapyrusObjectHelper through a private Impl that answers layout questions
 * for one object box at a time. resetWithObject loads the object's box and node into the Impl and
 * clears its cached font line height, so it must run before any query. Length values are resolved
 * by a LengthResolver that calls back into resolveLengthUnit here: em uses the object's font line
 * height, dp and px are fixed, and every other unit is asked of the page. Boundaries come from the
 * page's section box for the object's parent section, narrowed by that section's horizontal
 * padding.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.SectionBox;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPageObjectHelper extends PapyrusObjectHelper {

    private PapyrusPageObjectHelperImpl mPageImpl;

    private static class PapyrusPageObjectHelperImpl implements Impl, LengthResolver.Delegate {
        private PapyrusPage mPage;
        private net.jalsavo.papyrus.sbml.Object mObjectBox;
        private Node mObjectNode;
        /**
         * Line height of the object's font, used for em units; -1 marks it as not yet computed for
         * the current box.
         */
        private float mFontLineHeight;
        private LengthResolver mLengthResolver;

        public PapyrusPageObjectHelperImpl(PapyrusPage page) {
            mPage = page;
        }

        public void resetWithBox(net.jalsavo.papyrus.sbml.Object objectBox) {
            mObjectBox = objectBox;
            mObjectNode = objectBox != null ? objectBox.getNode() : null;
            mFontLineHeight = -1.0f;
        }

        @Override
        public Rect getBoundary() {
            // Rect of the enclosing section box without its horizontal padding
            Box sectionBox = this.findSectionBox();
            // Example: a section box at x 10 and width 300, with padding-left 20 and padding-right
            // 10, gives x 30 and width 270. Padding is resolved against the object node, so em
            // padding uses the object's font.
            if (sectionBox != null) {
                Rect result = sectionBox.getRect();
                float paddingLeft = 0.f;
                String paddingLeftValue = sectionBox.getSection().getDeepProperty("padding-left");
                if (paddingLeftValue != null)
                    paddingLeft = this.resolveLengthValueForProperty("padding-left", paddingLeftValue);
                float paddingRight = 0.f;
                String paddingRightValue = sectionBox.getSection().getDeepProperty("padding-right");
                if (paddingRightValue != null)
                    paddingRight = this.resolveLengthValueForProperty("padding-right", paddingRightValue);
                result.x += paddingLeft;
                result.width -= (paddingLeft + paddingRight);
                return result;
            }
            // When no section box exists for the parent section, the boundary is an empty rect at
            // the origin.
            return new Rect(0, 0, 0, 0);
        }

        @Override
        public UIImage getCachedImageNamed(String name) {
            // No image cache is kept here, so callers always get null.
            return null;
        }

        @Override
        public Size getSizeForImageNamed(String name) {
            return mPage.getResourceLoader().getSizeForImageNamed(name);
        }

        @Override
        public float resolveLengthValueForProperty(String name, String length) {
            // The resolver is created on first use with this Impl as its delegate, which routes
            // unit lookups back to resolveLengthUnit.
            if (mLengthResolver == null)
                mLengthResolver = new LengthResolver(this);
            return mLengthResolver.resolveLength(mObjectNode, name, length);
        }

        @Override
        public String getValueForProperty(String name) {
            return mObjectBox.getProps().get(name);
        }

        @Override
        public FontSpec getFontSpec() {
            return ObjectHelper.makeFontSpec(mObjectNode, mObjectBox.getProps());
        }

        @Override
        public PapyrusFontFactory getFontFactory() {
            return mPage.getFontFactory();
        }

        @Override
        public float resolveLengthUnit(LengthResolver resolver, Node node, String propertyName, String units) {
            if (units.equals("em")) {
                // The em line height is computed once per reset from the object's font and reused
                // until resetWithBox clears it again.
                if (mFontLineHeight < 0) {
                    FontSpec fontSpec = this.getFontSpecWithObjectBox(this.mObjectBox);
                    mFontLineHeight = mPage.getFontFactory().createFont(fontSpec).lineHeight();
                }
                return mFontLineHeight;
            }
            if (units.equals("dp")) {
                return DisplayUtils.DP2PX(1.0f);
            }
            if (units.equals("px")) {
                return 1;
            }
            // Remaining units fall through to the page's layout units, where an unknown name gives
            // 1.
            return mPage.resolveLayoutUnit(units);
        }

        private Box findSectionBox() {
            // Finds the section box of the object's parent section.
            Section sectionNode = mObjectNode != null ? mObjectNode.getParent() : null;
            if (sectionNode != null) {
                // Scans the page's boxes in order; the first SectionBox for the parent section is
                // returned.
                for (int i = 0; i < mPage.getImpl().getBoxCount(); i++) {
                    Box box = mPage.getImpl().getBoxAt(i);
                    if (box instanceof SectionBox && sectionNode.equals(box.getSection()))
                        return box;
                }
            }
            return null;
        }

        private FontSpec getFontSpecWithObjectBox(net.jalsavo.papyrus.sbml.Object objectBox) {
            Node objectNode = objectBox.getNode();
            // A node that is not an element takes its font properties from its parent element.
            ElementNode elementNode = (objectNode instanceof ElementNode)
                    ? (ElementNode)objectNode
                    : objectNode.getParent();
            String fontName = elementNode.getDeepProperty("font-family");
            float fontSize = getElementFontSize(elementNode);
            String noScale = elementNode.getDeepProperty("font-no-scale");
            boolean cancelScaling = (NSString.isEqualToString(noScale, "yes"));
            // Weight is fixed at 400 and the remaining argument at 0, so only the family, the size
            // and the no-scale flag vary.
            return new FontSpec(fontName, fontSize, 400, 0, cancelScaling);
        }

        private float getElementFontSize(ElementNode elementNode) {
            // Defaults to 1 when no font-size is found. A value ending in em is multiplied by the
            // parent's size, recursively; 2em under a parent of 12 gives 24, provided atof reads
            // the leading number.
            float fontSize = 1.0f;
            String fontSizeValue = elementNode.getDeepProperty("font-size");
            if (fontSizeValue != null) {
                fontSize = PapyrusObjectHelper.atof(fontSizeValue);
                Section parentNode = elementNode.getParent();
                if (parentNode != null && fontSizeValue.endsWith("em")) {
                    fontSize *= getElementFontSize(parentNode);
                }

            }
            return fontSize;
        }

    }

    public PapyrusPageObjectHelper(PapyrusPage page) {
        super(new PapyrusPageObjectHelperImpl(page));
        mPageImpl = (PapyrusPageObjectHelperImpl)mImpl; // to avoid casting frequently
    }

    //-----------------------------------------------------------------
    // Accessing
    //-----------------------------------------------------------------

    public void resetWithObject(PapyrusObject object) {
        mPageImpl.resetWithBox(object.getObjectBox());
    }

    //-----------------------------------------------------------------

    @Override
    public void release() {
        super.release();
        // After release the helper holds no Impl reference, so resetWithObject must not be called
        // again.
        mPageImpl = null;
    }

}
