/*
 * A checkbox control built from a UIButton, which holds the selection and enabled state, and an
 * image view for the answer overlay. The control is configured from the properties of a
 * PapyrusObject in setObject. The static getSizeWithHelper measures the content size from
 * properties alone. A tap goes through buttonPressed: in Single select mode it first clears the
 * other checkboxes in the same group, then toggles the selection, plays a sound, handles input and
 * fires the selected or deselected action and script. setSelected applies enable and hide rules
 * taken from properties, then shows or hides related sections and objects. Images kept in fields
 * are retained, released when replaced, and released again in release().
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGeometry;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCheckBox extends PapyrusInputControl
{
    // Subviews
    protected UIButton mButton;
    /**
     * Image view that fills the bounds and starts hidden; setAnswerVisible and resetStateParams
     * toggle it, and setAnswerImage supplies its picture.
     */
    protected UIImageView mAnswerView;

    // Properties
    private String mLabel;
    /**
     * Kept so that setLabelHidden can restore the selected-state title after hiding it.
     */
    private String mSelectedLabel;
    private String mDisabledLabel;
    /**
     * Retained references to the images handed to mButton. Each setter releases the previous value
     * before retaining the new one, and release() frees all of them.
     */
    private UIImage mImage;
    private UIImage mHighlightedImage;
    private UIImage mSelectedImage;
    private UIImage mDisabledImage;
    private UIImage mAnswerImage;
    private UIImage mBackgroundImage;
    private UIImage mHighlightedBackgroundImage;
    private UIImage mSelectedBackgroundImage;
    private UIImage mDisabledBackgroundImage;
    /**
     * Cached so the getters can return them. Defaults are set in initAttributes, and each setter
     * pushes the colour into mButton for two control states.
     */
    private int mLabelColor;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private int mDisabledLabelColor;
    private boolean mLabelHidden;
    /**
     * Null until setScaleMode runs, which setObject always does.
     */
    private UIView.UIViewContentMode mScaleMode;
    /**
     * Null until setObject calls setSelectMode. buttonPressed and setProperties only compare it
     * with Single, so a null value behaves like any non-Single mode.
     */
    private PapyrusObject.PapyrusSelectMode mSelectMode;

    /**
     * Computes the content size from properties. It uses an explicit content-size, else the image
     * size, then adds the label width and a gap, then padding on any axis whose width or height
     * resolves to 0, and finally rounds up.
     */
    static public Size getSizeWithHelper(final PapyrusObjectHelper helper, final Rect rect)
    {
        Size        contentSize;
        String      imageName;
        String      label;
        UIFont      font;
        float       lineSpacing;
        NSParagraphStyle.NSLineBreakMode lineBreakMode;
        int         numberOfLines;
        Side        contentPadding;

        contentSize = helper.resolveSizeForProperty("content-size");
        // A zero content-size counts as unset. The image is then taken from "image", or from the
        // cache name of "image-url" when "image" is empty.
        if (contentSize.equals(new Size(0, 0))) {
            imageName = helper.valueForProperty("image");
            if (imageName.length() == 0) {
                Uri url = helper.URLForProperty("image-url");
                if (url != null)
                    imageName = helper.getImageCacheNameForURL(url);
            }
            // When neither property gives a name, the size stays zero and only the label and
            // padding contribute.
            if (imageName.length() > 0)
                contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
        }

        label = helper.valueForProperty("label", null);
        font = helper.resolveFontForProperty("label-font", "1");
        lineSpacing = helper.resolveLengthForProperty("line-spacing");
        lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.WordWrapping);
        numberOfLines = helper.intValueForProperty("number-of-lines", 1);
        // A null label skips measuring. This lookup passes a null default, unlike setObject, which
        // reads "label" without one.
        if (label != null) {
            final Size labelSize = PapyrusObjectView.getSizeForLabel(label, font, lineSpacing, lineBreakMode, numberOfLines, helper);
            if (!labelSize.equals(new Size(0, 0))) {
                // Example: a 40x40 image and a 100x20 label give width 140 plus DP2PX(10) for the
                // gap, and height max(40, 20) = 40.
                contentSize.width += labelSize.width + DisplayUtils.DP2PX(10);
                contentSize.height = Math.max(contentSize.height, labelSize.height);
            }
        }

        contentPadding = helper.resolveSideForProperty("content-padding");
        // Padding is added per axis only when that axis's "width" or "height" length resolves to
        // 0. An axis with its own length keeps the unpadded value.
        if (!contentPadding.equals(new Side(0, 0, 0, 0))) {
            if (helper.resolveLengthForProperty("width") == 0)
                contentSize.width += contentPadding.left + contentPadding.right;
            if (helper.resolveLengthForProperty("height") == 0)
                contentSize.height += contentPadding.top + contentPadding.bottom;
        }

        // Rounds up so fractional measurements never clip, for example 140.3 becomes 141.
        contentSize.width = (float) Math.ceil(contentSize.width);
        contentSize.height = (float) Math.ceil(contentSize.height);
        return contentSize;
    }

    public PapyrusCheckBox(final Context context, final Rect rect)
    {
        super(context, rect);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
        // Normal, highlighted and selected label colours default to opaque black, and the disabled
        // colour to opaque grey. setObject uses these as fallbacks when the colour properties are
        // missing.
        mLabelColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mHighlightedLabelColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSelectedLabelColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mDisabledLabelColor = Color.argb(0xff, 0xb3, 0xb3, 0xb3);
        // Keeps the button and answer overlay drawn within the control's bounds.
        setClipsToBounds(true);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // The button covers the full bounds and resizes with the control. Its defaults here become
        // the fallbacks for the property lookups in setObject.
        mButton = new UIButton(getContext(), getBounds());
        mButton.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mButton.setTitleAlignment(NSText.NSTextAlignment.Center);
        mButton.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(UIView.UIViewContentMode.FIT);
        // The action is bound by the method name, so renaming buttonPressed breaks taps.
        mButton.addTargetWithAction(this, "buttonPressed", UIControl.EventTouchUpInside);

        addView(mButton);

        // Added after the button and hidden, so it sits over the button once
        // setAnswerVisible(true) shows it.
        mAnswerView = new UIImageView(getContext(), getBounds());
        mAnswerView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mAnswerView.setContentMode(UIView.UIViewContentMode.FIT);
        mAnswerView.setHidden(true);
        addView(mAnswerView);
    }

    @Override
    public void setObject(final PapyrusObject object, final PapyrusObjectHelper helper)
    {
        // The superclass call comes first so that the property lookups below read the new object.
        super.setObject(object, helper);

        {
            // Texts
            setLabel(valueForProperty("label"));
            setSelectedLabel(valueForProperty("selected-label", null));
            setDisabledLabel(valueForProperty("disable-label", null));
        }

        {
            // Images
            final UIImage image = object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable());
            setImage(image);
            // Colour properties are turned into images the size of the current bounds. The
            // background-image loads further down call the same setters, so a loaded image
            // replaces the colour image when its callback runs.
            setHighlightedBackgroundImage(imageWithColorForProperty("highlight-background-color", this.getBounds().size()));
            setSelectedBackgroundImage(imageWithColorForProperty("selected-background-color", this.getBounds().size()));
            setDisabledBackgroundImage(imageWithColorForProperty("disable-background-color", this.getBounds().size()));
        }

        {
            // Attributes
            setLabelFont(helper.resolveFontForProperty("label-font", "1"));
            // Each default is the button's current value, so a missing property keeps the setting
            // made in initSubviews.
            setLineBreakMode(lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
            setLabelAlignment(textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
            setNumberOfLines(intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
            // The normal colour is also written to the disabled state. setDisabledLabelColor runs
            // after it and overwrites that state, so the disabled colour wins.
            setLabelColor(colorForProperty("label-color", mLabelColor));
            setHighlightedLabelColor(colorForProperty("highlight-label-color", mHighlightedLabelColor));
            setSelectedLabelColor(colorForProperty("selected-label-color", mSelectedLabelColor));
            setDisabledLabelColor(colorForProperty("disable-label-color", mDisabledLabelColor));
            setContentPadding(helper.resolveSideForProperty("content-padding"));
            setContentSpacing(helper.resolveLengthForProperty("content-spacing"));
            setScaleMode(contentModeForProperty("scale-mode", mButton.getScaleMode()));
            // Without a "select-mode" property the box is Multiple, so tapping it never clears
            // other group members.
            setSelectMode(selectModeForProperty("select-mode", PapyrusObject.PapyrusSelectMode.Multiple));
        }

        {
            // Initial States
            setEnabled(boolValueForProperty("enabled", true));
            // Also shows or hides the related sections and objects for the initial selection.
            setSelected(boolValueForProperty("selected", false));
            setLabelHidden(boolValueForProperty("label-hidden", false));
        }

        {
            // Lazy Loading Images
            if (getImage() == null) {
                final Uri imageUrl = URLForProperty("image-url");
                if (imageUrl != null) {
                    String cacheName = getImageCacheNameForURL(imageUrl);
                    // A cached image under the URL's cache name is applied at once. Otherwise the
                    // URL is loaded and didLoadImage receives the result.
                    final UIImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                    if (cachedImage == null) {
                        loadImageAtURL(imageUrl, cacheName, new RunBlock() {
                            @Override
                            public void run(Object result) {
                                final UIImage image = (UIImage) result;
                                didLoadImage(image);
                            }
                        });
                    } else {
                        didLoadImage(cachedImage);
                    }
                } else {
                    // Without "image-url", the "image" property is loaded through the callback
                    // instead.
                    loadImageForProperty("image", new RunBlock() {
                        @Override
                        public void run(Object result) {
                            final UIImage image = (UIImage) result;
                            didLoadImage(image);
                        }
                    });
                }

                // If no image has arrived by this point, the default image is shown. A later
                // didLoadImage call replaces it through setImage.
                if (getImage() == null)
                    setImage(getDefaultImage());
            }

            // Each optional state image is loaded with a callback to its own setter.
            // "content-background-image" is the only source that sets the normal and disabled
            // background.
            loadImageForProperty("highlight-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setHighlightedImage(image);
                }
            });

            loadImageForProperty("selected-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setSelectedImage(image);
                }
            });

            loadImageForProperty("disable-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setDisabledImage(image);
                }
            });

            loadImageForProperty("answer-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setAnswerImage(image);
                }
            });

            loadImageForProperty("content-background-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setContentBackgroundImage(image);
                }
            });

            loadImageForProperty("highlight-background-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setHighlightedBackgroundImage(image);
                }
            });

            loadImageForProperty("selected-background-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setSelectedBackgroundImage(image);
                }
            });

            loadImageForProperty("disable-background-image", new RunBlock() {
                @Override
                public void run(Object result) {
                    final UIImage image = (UIImage) result;
                    setDisabledBackgroundImage(image);
                }
            });
        }
    }

    @Override
    public void replaceObject(final PapyrusObject object, final PapyrusObjectHelper helper)
    {
        // Only the enabled and selected states are re-read. Labels, images and styling stay as
        // setObject left them.
        super.replaceObject(object, helper);
        // Initial States
        setEnabled(boolValueForProperty("enabled", true));
        setSelected(boolValueForProperty("selected", false));
    }

    @Override
    public void restoreState()
    {
        // Once the superclass has restored state, the related sections and objects are brought
        // back in line with the current selection.
        super.restoreState();
        updateRelatedSections();
        updateRelatedObjects();
    }

    public void setLabel(final String label)
    {
        // The value is stored so that setLabelHidden can restore it. The title is written for the
        // normal state only, whatever mLabelHidden is.
        mLabel = label;
        mButton.setTitle(label, UIControl.StateNormal);
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setSelectedLabel(final String selectedLabel)
    {
        mSelectedLabel = selectedLabel;
        mButton.setTitle(selectedLabel, UIControl.StateSelected);
    }

    public String getSelectedLabel()
    {
        return mSelectedLabel;
    }

    public void setDisabledLabel(final String disabledLabel)
    {
        mDisabledLabel = disabledLabel;
        // setLabelHidden does not clear or restore this disabled-state title.
        mButton.setTitle(disabledLabel, UIControl.StateDisabled);
    }

    public String getDisabledLabel()
    {
        return mDisabledLabel;
    }

    public void setImage(final UIImage image)
    {
        // The normal image also serves the disabled state. setDisabledImage can later replace the
        // disabled one.
        mButton.setImage(image, UIControl.StateNormal);
        mButton.setImage(image, UIControl.StateDisabled);
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public UIImage getImage()
    {
        // Read back from the button rather than from mImage.
        return mButton.getImage(UIControl.StateNormal);
    }

    public void setHighlightedImage(final UIImage highlightedImage)
    {
        mButton.setImage(highlightedImage, UIControl.StateHighlighted);
        // The same image is also stored under state value 5.
        mButton.setImage(highlightedImage, 5);
        releaseImage(mHighlightedImage);
        mHighlightedImage = retainImage(highlightedImage);
    }

    public UIImage getHighlightedImage()
    {
        return mButton.getImage(UIControl.StateHighlighted);
    }

    public void setSelectedImage(final UIImage selectedImage)
    {
        mButton.setImage(selectedImage, UIControl.StateSelected);
        // The same image is also stored under state value 6.
        mButton.setImage(selectedImage, 6);
        releaseImage(mSelectedImage);
        mSelectedImage = retainImage(selectedImage);
    }

    public UIImage getSelectedImage()
    {
        return mButton.getImage(UIControl.StateSelected);
    }

    public void setDisabledImage(final UIImage disabledImage)
    {
        mButton.setImage(disabledImage, UIControl.StateDisabled);
        mButton.setImage(disabledImage, 6);
        releaseImage(mDisabledImage);
        mDisabledImage = retainImage(disabledImage);
    }

    public UIImage getDisabledImage()
    {
        return mButton.getImage(UIControl.StateDisabled);
    }

    public void setAnswerImage(final UIImage answerImage)
    {
        releaseImage(mAnswerImage);
        mAnswerImage = retainImage(answerImage);
        // A null image still releases and clears mAnswerImage, but the answer view keeps whatever
        // image it was showing.
        if (answerImage != null)
            mAnswerView.setImage(mAnswerImage);
    }

    public UIImage getAnswerImage()
    {
        return mAnswerImage;
    }

    public void setContentBackgroundImage(final UIImage backgroundImage)
    {
        // One background image covers both the normal and disabled states.
        mButton.setBackgroundImage(backgroundImage, UIControl.StateNormal);
        mButton.setBackgroundImage(backgroundImage, UIControl.StateDisabled);
        releaseImage(mBackgroundImage);
        mBackgroundImage = retainImage(backgroundImage);
    }

    public UIImage getContentBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateNormal);
    }

    public void setHighlightedBackgroundImage(final UIImage backgroundImage)
    {
        mButton.setBackgroundImage(backgroundImage, UIControl.StateHighlighted);
        // Also stored under state value 5.
        mButton.setBackgroundImage(backgroundImage, 5);
        releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = retainImage(backgroundImage);
    }

    public UIImage getHighlightBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateHighlighted);
    }

    public void setSelectedBackgroundImage(final UIImage backgroundImage)
    {
        mButton.setBackgroundImage(backgroundImage, UIControl.StateSelected);
        // Also stored under state value 6.
        mButton.setBackgroundImage(backgroundImage, 6);
        releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = retainImage(backgroundImage);
    }

    public UIImage getSelectedBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateSelected);
    }

    public void setDisabledBackgroundImage(final UIImage backgroundImage)
    {
        mButton.setBackgroundImage(backgroundImage, UIControl.StateDisabled);
        mButton.setBackgroundImage(backgroundImage, 6);
        releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = retainImage(backgroundImage);
    }

    public UIImage getDisabledBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateDisabled);
    }

    public void setLabelFont(final UIFont labelFont)
    {
        mButton.setTitleFont(labelFont);
    }

    public UIFont getLabelFont()
    {
        return mButton.getTitleFont();
    }


    public void setLabelAlignment(final NSText.NSTextAlignment labelAlignment)
    {
        mButton.setTitleAlignment(labelAlignment);
    }

    public NSText.NSTextAlignment getLabelAlignment()
    {
        return mButton.getTitleAlignment();
    }

    public void setNumberOfLines(final int numberOfLines)
    {
        mButton.setNumberOfLines(numberOfLines);
    }

    public int getNumberOfLines()
    {
        return mButton.getNumberOfLines();
    }

    public void setLineBreakMode(final NSParagraphStyle.NSLineBreakMode lineBreakMode)
    {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode()
    {
        return mButton.getLineBreakMode();
    }

    public void setLabelColor(final int labelColor)
    {
        // Normal and disabled titles share this colour until setDisabledLabelColor overrides the
        // disabled one.
        mLabelColor = labelColor;
        mButton.setTitleColor(mLabelColor, UIControl.StateNormal);
        mButton.setTitleColor(mLabelColor, UIControl.StateDisabled);
    }

    public int getLabelColor()
    {
        return mLabelColor;
    }

    public void setHighlightedLabelColor(final int labelColor)
    {
        mHighlightedLabelColor = labelColor;
        mButton.setTitleColor(mHighlightedLabelColor, UIControl.StateHighlighted);
        mButton.setTitleColor(mHighlightedLabelColor, 5);
    }

    public int getHighlightedLabelColor()
    {
        return mHighlightedLabelColor;
    }

    public void setSelectedLabelColor(final int labelColor)
    {
        mSelectedLabelColor = labelColor;
        mButton.setTitleColor(mSelectedLabelColor, UIControl.StateSelected);
        mButton.setTitleColor(mSelectedLabelColor, 6);
    }

    public int getSelectedLabelColor()
    {
        return mSelectedLabelColor;
    }

    public void setDisabledLabelColor(final int labelColor)
    {
        mDisabledLabelColor = labelColor;
        mButton.setTitleColor(mDisabledLabelColor, UIControl.StateDisabled);
        mButton.setTitleColor(mDisabledLabelColor, 6);
    }

    public int getDisabledLabelColor()
    {
        return mDisabledLabelColor;
    }

    public void setLabelHidden(final boolean labelHidden)
    {
        mLabelHidden = labelHidden;
        // Hiding clears only the normal and selected titles. Showing again restores them from
        // mLabel and mSelectedLabel.
        if (mLabelHidden) {
            mButton.setTitle(null, UIControl.StateNormal);
            mButton.setTitle(null, UIControl.StateSelected);
        } else {
            mButton.setTitle(mLabel, UIControl.StateNormal);
            mButton.setTitle(mSelectedLabel, UIControl.StateSelected);
        }
    }

    public boolean isLabelHidden()
    {
        return mLabelHidden;
    }

    public void setContentPadding(final Side padding)
    {
        // Side values go into UIEdgeInsets in the order top, right, bottom, left.
        // getContentPadding reads them back in the same order, so a set followed by a get returns
        // the same Side.
        mButton.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(padding.top, padding.right, padding.bottom, padding.left));
    }

    public Side getContentPadding()
    {
        return new Side(mButton.getContentEdgeInsets().top,
                        mButton.getContentEdgeInsets().right,
                        mButton.getContentEdgeInsets().bottom,
                        mButton.getContentEdgeInsets().left);
    }

    public void setImagePadding(final Side padding)
    {
        mButton.setImageEdgeInsets(new UIGeometry.UIEdgeInsets(padding.top, padding.right, padding.bottom, padding.left));
    }

    public Side getImagePadding()
    {
        return new Side(mButton.getImageEdgeInsets().top,
                        mButton.getImageEdgeInsets().right,
                        mButton.getImageEdgeInsets().bottom,
                        mButton.getImageEdgeInsets().left);
    }

    public void setContentSpacing(final float spacing)
    {
        // The spacing becomes the title's left inset, and getContentSpacing reads that inset back.
        // Example: setContentSpacing(8) makes getContentSpacing return 8.
        mButton.setTitleEdgeInsets(new UIGeometry.UIEdgeInsets(0, 0, 0, spacing));
    }

    public float getContentSpacing()
    {
        return mButton.getTitleEdgeInsets().left;
    }

    public void setScaleMode(final UIView.UIViewContentMode scaleMode)
    {
        mScaleMode = scaleMode;
        // One mode drives both the button image and the answer overlay.
        mButton.setScaleMode(mScaleMode);
        mAnswerView.setContentMode(mScaleMode);
    }

    public UIView.UIViewContentMode getScaleMode()
    {
        return mScaleMode;
    }

    public void setSelectMode(final PapyrusObject.PapyrusSelectMode selectMode)
    {
        mSelectMode = selectMode;
    }

    public PapyrusObject.PapyrusSelectMode getSelectMode()
    {
        return mSelectMode;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The button keeps its own enabled flag, and isEnabled reads it, so the button decides the
        // reported state.
        mButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled()
    {
        return mButton.isEnabled();
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Selection is stored only in the button. The rules below then adjust enabled and hidden
        // from properties.
        mButton.setSelected(selected);

        if (boolValueForProperty("enable-when-selected", false)) {
            setEnabled(selected);
        }

        // If both enable-when-selected and disable-when-selected are true, this later check wins.
        // The same holds for hides-when-selected over shows-when-selected.
        if (boolValueForProperty("disable-when-selected", false)) {
            setEnabled(!selected);
        }

        if (boolValueForProperty("shows-when-selected", false)) {
            setHidden(!selected);
        }

        if (boolValueForProperty("hides-when-selected", false)) {
            setHidden(selected);
        }

        // Each selection change, including a programmatic one, re-syncs the related sections and
        // objects.
        updateRelatedSections();
        updateRelatedObjects();
    }

    @Override
    public boolean isSelected()
    {
        return mButton.isSelected();
    }

    @Override
    public void setProperties(final HashMap<String, Object> properties)
    {
        super.setProperties(properties);

        // Only the "selected" and "label" keys get extra handling after the superclass has applied
        // the map.
        for (String name : properties.keySet()) {
            final String value = NSDictionary.getStringForKey(properties, name);
            if (name.equals("selected")) {
                // In Single mode the other group members are cleared first, as in buttonPressed.
                // Only "yes" selects; any other value deselects.
                if (mSelectMode == PapyrusObject.PapyrusSelectMode.Single) {
                    final String group = valueForProperty("group", null);
                    if (group != null) {
                        deselectButtonsForGroup(group);
                    }
                }
                setSelected(value.equals("yes"));
            } else if (name.equals("label")) {
                setLabel(value);
            }
        }
    }

    @Override
    public void setStateParams(final HashMap<String, Object> params)
    {
        // A missing "state" defaults to "deselected". "paired" sets paired but leaves the box
        // deselected, because only "selected" selects. Other states never clear paired;
        // resetStateParams does that.
        String  state = NSDictionary.getStringForKey(params, "state", "deselected");
        setSelected(state.equals("selected"));
        if (state.equals("paired")) {
            setPaired(true);
        }
    }

    @Override
    public void resetStateParams()
    {
        // Returns to the "selected" property's value, clears pairing and hides the answer overlay.
        setSelected(boolValueForProperty("selected", false));
        setPaired(false);
        mAnswerView.setHidden(true);
    }

    @Override
    public HashMap<String, Object> getStateParams()
    {
        HashMap<String, Object> params;
        String state;

        params = new HashMap<String, Object>();
        state = isSelected() ? "selected" : "deselected";
        // Pairing takes precedence: a box that is both selected and paired reports "paired".
        state = isPaired() ? "paired" : state;
        params.put("state", state);
        return params;
    }

    @Override
    public void toggleState()
    {
        // A disabled box ignores the toggle. Otherwise it takes the same path as a tap, actions
        // included.
        if (isEnabled())
            buttonPressed(mButton);
    }

    @Override
    public void setAnswerVisible(boolean answerVisible)
    {
        if (answerVisible) {
            mAnswerView.setHidden(false);
        } else {
            mAnswerView.setHidden(true);
        }
    }

    @Override
    public String getValue()
    {
        String value;

        // A deselected box always reports the empty string.
        value = "";
        if (isSelected())
            value = super.getValue();
        return value;
    }

    @Override
    public boolean isRightAnswer()
    {
        String pair;
        String answer;

        pair = valueForProperty("pair", null);
        // A box with a "pair" property that is currently paired always counts as right, whatever
        // the "answer" property says.
        if (pair != null && isPaired())
            return true;

        // The answer is only checked against "selected" or "deselected". Any other value,
        // including the "undefined" default, gives false.
        answer = valueForProperty("answer", "undefined");

        if (answer.equals("selected")) {
            return isSelected();
        } else if (answer.equals("deselected")) {
            return !isSelected();
        }

        return false;
    }

    @Override
    public boolean isWrongAnswer()
    {
        String pair;
        String answer;

        pair = valueForProperty("pair", null);
        // The mirror of isRightAnswer: a paired box with a "pair" property is never wrong.
        if (pair != null && isPaired())
            return false;

        answer = valueForProperty("answer", "undefined");

        if (answer.equals("selected")) {
            return !isSelected();
        } else if (answer.equals("deselected")) {
            return isSelected();
        }

        // Any other "answer" value, including a missing one, counts as wrong. An unconfigured box
        // is therefore wrong and never right.
        return true;
    }

    @Override
    public boolean validate()
    {
        // Validation only applies when valid-when-selected is true. Otherwise it always passes.
        if (boolValueForProperty("valid-when-selected", false)) {
            String group = valueForProperty("group", null);
            // In a Single-mode group, the check passes if any checkbox returned for the group is
            // selected.
            if (group != null && getSelectMode() == PapyrusObject.PapyrusSelectMode.Single) {
                if (!isButtonsSelectedForGroup(group)) {
                    final String reason = valueForProperty("message-when-invalid", null);
                    performActionWhenInvalidForReason("invalid", reason);
                    performScriptWhenInvalidForReason("invalid", reason);
                    return false;
                }
            } else {
                // Single Checkbox
                if (valueForProperty("id", null) != null && !isSelected()) {
                    final String reason = valueForProperty("message-when-invalid", null);
                    performActionWhenInvalidForReason("invalid", reason);
                    performScriptWhenInvalidForReason("invalid", reason);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void invokeAction()
    {
        // The selected or deselected handlers run before the superclass action, and both the
        // action and the script fire when configured.
        if (isSelected()) {
            performActionWhenSelected();
            performScriptWhenSelected();
        } else {
            performActionWhenDeselected();
            performScriptWhenDeselected();
        }
        super.invokeAction();
    }

    public void didLoadImage(final UIImage image)
    {
        setImage(image);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Actions
    public void buttonPressed(final View sender)
    {
        // Other group members are cleared before the toggle. Their updateRelatedSections calls
        // therefore run first, and this box's own update then sees the final group state.
        if (mSelectMode == PapyrusObject.PapyrusSelectMode.Single) {
            String group = valueForProperty("group", null);
            if (group != null) {
                deselectButtonsForGroup(group);
            }
        }
        // The order after the toggle is sound, handleInput, then invokeAction.
        setSelected(!isSelected());
        playSoundForProperty("sound");

        handleInput();
        invokeAction();
    }

    public void updateRelatedSections()
    {
        ArrayList sectionIdentifiers;

        // A copy is taken so that removeAll does not change the list returned by
        // getRelatedSections.
        sectionIdentifiers = new ArrayList<>(getRelatedSections());

        String group = valueForProperty("group", null);
        // When this box is deselected, sections also related to a selected group member are kept
        // visible. Example: this box relates to A and B and a selected sibling relates to B, so
        // only A is hidden.
        if (group != null && !isSelected()) {
            ArrayList<PapyrusCheckBox> buttonArray = getCheckBoxesForGroup(group);

            for (PapyrusCheckBox button : buttonArray) {
                if (button.isSelected()) {
                    sectionIdentifiers.removeAll(button.getRelatedSections());
                }
            }
        }

        if (isSelected()) {
            showSectionsForIdentifiers(sectionIdentifiers);
        } else {
            hideSectionsForIdentifiers(sectionIdentifiers);
        }
    }

    public void updateRelatedObjects()
    {
        ArrayList objectIdentifiers;

        // Works like updateRelatedSections, but for object views.
        objectIdentifiers = new ArrayList<>(getRelatedObjects());

        String group = valueForProperty("group", null);
        if (group != null && !isSelected()) {
            ArrayList<PapyrusCheckBox> buttonArray = getCheckBoxesForGroup(group);

            for (PapyrusCheckBox button : buttonArray) {
                if (button.isSelected()) {
                    objectIdentifiers.removeAll(button.getRelatedObjects());
                }
            }
        }

        if (isSelected()) {
            showObjectViewsForIdentifiers(objectIdentifiers);
        } else {
            hideObjectViewsForIdentifiers(objectIdentifiers);
        }
    }

    private void deselectButtonsForGroup(final String group)
    {
        ArrayList<PapyrusCheckBox> buttonArray = getCheckBoxesForGroup(group);
        for (PapyrusCheckBox button : buttonArray) {
            // Skips this box and any paired box. Each deselected box runs its own setSelected
            // rules and related updates.
            if (button != PapyrusCheckBox.this && !button.isPaired()) {
                button.setSelected(false);
            }
        }
    }

    private boolean isButtonsSelectedForGroup(final String group)
    {
        ArrayList<PapyrusCheckBox> buttonArray = getCheckBoxesForGroup(group);
        for (PapyrusCheckBox button : buttonArray) {
            if (button.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<PapyrusCheckBox> getCheckBoxesForGroup(final String group)
    {
        final ArrayList<PapyrusCheckBox> buttonArray = new ArrayList<PapyrusCheckBox>();
        // The delegate supplies the group's views. A null result gives an empty list, and views
        // that are not checkboxes are dropped.
        final ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForGroup(this, group);

        if (objectViews != null) {
            for (PapyrusObjectView objectView : objectViews) {
                if (objectView instanceof PapyrusCheckBox)
                    buttonArray.add((PapyrusCheckBox)objectView);
            }
        }
        return buttonArray;
    }

    public void performActionWhenSelected()
    {
        String  action;
        HashMap<String, Object> actionParams;

        // Nothing fires without an "action-when-selected" property. When it exists, its params are
        // wrapped and sent to the delegate.
        action = valueForProperty("action-when-selected", null);
        if (action != null) {
            actionParams = paramsForProperty("params-when-selected");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenSelected()
    {
        String script;

        script = valueForProperty("script-when-selected", null);
        if (script != null) {
            String form;

            // The form property is optional and is passed on as null when missing.
            form = valueForProperty("form-when-selected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performActionWhenDeselected()
    {
        String  action;
        HashMap<String, Object> actionParams;

        // Works like performActionWhenSelected, but with the deselected properties.
        action = valueForProperty("action-when-deselected", null);
        if (action != null) {
            actionParams = paramsForProperty("params-when-deselected");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenDeselected()
    {
        String script;

        script = valueForProperty("script-when-deselected", null);
        if (script != null) {
            String form;

            // The form property is optional here too.
            form = valueForProperty("form-when-deselected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    @Override
    public void release()
    {
        // The superclass is released first. Each retained image is then released and its field
        // cleared, so the control holds no image references afterwards.
        super.release();

        releaseImage(mImage);
        mImage = null;

        releaseImage(mHighlightedImage);
        mHighlightedImage = null;

        releaseImage(mSelectedImage);
        mSelectedImage = null;

        releaseImage(mDisabledImage);
        mDisabledImage = null;

        releaseImage(mAnswerImage);
        mAnswerImage = null;

        releaseImage(mBackgroundImage);
        mBackgroundImage = null;

        releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = null;

        releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = null;

        releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = null;
    }
}
