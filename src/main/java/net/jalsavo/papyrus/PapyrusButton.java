/*
 * Wraps an inner UIButton in a Papyrus object view: it maps the object's properties onto per-state
 * titles, colors and background images, and routes touch events to actions, scripts and sounds.
 * getSizeWithHelper works out a natural size before any view exists. It uses an explicit content
 * size, else an image's size, else the measured label, then adds padding. initAttributes and
 * initSubviews set default colors and create mButton, which every later setter uses. setObject
 * then reads the properties, starts image loads whose callbacks fill in state images, and
 * registers touch handlers only for configured actions or scripts. The image fields hold retained
 * references so each setter and release() can pair releaseImage with retainImage. The activity
 * indicator methods save and restore the enabled state through mLastEnabled and mActivityStarted.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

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

public class PapyrusButton extends PapyrusInputControl
{
    /**
     * Inner control that does the real drawing and touch tracking; titles, colors, images,
     * enabled, highlighted and selected state all live on it.
     */
    protected UIButton mButton;
    /**
     * Created only when the first non-null mask image arrives; it stays null until then.
     */
    protected UIImageView mMaskView;
    /**
     * Enabled state to restore when the activity indicator stops; kept up to date by setEnabled
     * while the indicator is running.
     */
    protected boolean mLastEnabled;

    /**
     * Stored labels are needed because setLabelHidden and stopActivityIndicator write them back
     * into mButton after it has been given a null or placeholder title.
     */
    private String mLabel;
    private String mSelectedLabel;
    private String mDisabledLabel;
    private String mWaitingLabel;
    /**
     * Each image field is the retained copy of what was last passed to its setter, so the next
     * setter or release() can release it; the getters read the displayed image from mButton
     * instead.
     */
    private UIImage mImage;
    private UIImage mHighlightedImage;
    private UIImage mSelectedImage;
    private UIImage mDisabledImage;
    private UIImage mMaskImage;
    private UIImage mBackgroundImage;
    private UIImage mHighlightedBackgroundImage;
    private UIImage mSelectedBackgroundImage;
    private UIImage mDisabledBackgroundImage;
    private int mLabelColor;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private int mDisabledLabelColor;
    private boolean mLabelHidden;
    private UIView.UIViewContentMode mScaleMode;
    /**
     * True only between startActivityIndicator and stopActivityIndicator; while set, setEnabled
     * records each new value into mLastEnabled.
     */
    protected boolean mActivityStarted;

    /**
     * Natural size used to lay out a button from its properties alone; a 0 by 0 result at each
     * stage means "unknown, try the next source".
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        Size size = helper.resolveSizeForProperty("content-size");

        // An image takes priority over the label; "image" is tried first, and "image-url" is used
        // only when "image" is empty, by way of its cache name.
        if (size.equals(new Size(0, 0))) {
            String image = helper.valueForProperty("image");
            if (image.length() == 0) {
                Uri imageURL = helper.URLForProperty("image-url");
                if (imageURL != null) image = helper.getImageCacheNameForURL(imageURL);
            }
            if (image.length() > 0) {
                size= PapyrusObjectView.getSizeForImageNamed(image, helper);
            }
            // A named or cached image that reports no size falls back to "default-image".
            if (size.equals(new Size(0, 0))) {
                image = helper.valueForProperty("default-image");
                if (image.length() > 0) {
                    size= PapyrusObjectView.getSizeForImageNamed(image, helper);
                }
            }
        }

        // Only when no image yields a size is the label measured, with the same font, spacing,
        // line break and line-count defaults the button itself uses.
        if (size.equals(new Size(0, 0))) {
            String label = helper.valueForProperty("label");
            UIFont labelFont = helper.resolveFontForProperty("label-font", "1");
            float lineSpacing = helper.resolveLengthForProperty("line-spacing");
            NSParagraphStyle.NSLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.WordWrapping);
            int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
            size = PapyrusObjectView.getSizeForLabel(label, labelFont, lineSpacing, lineBreakMode, numberOfLines, helper);
        }

        // Padding is added only along an axis with no explicit width or height. For example, a
        // label measured at 57.3 by 20.1 with 4 on every side and neither width nor height set
        // becomes 65.3 by 28.1, then 66 by 29 after rounding.
        Side padding = helper.resolveSideForProperty("content-padding");
        if (!(padding.equals(new Side(0, 0, 0, 0)))) {
            if (helper.resolveLengthForProperty("width") == 0.0f) size.width += padding.left + padding.right;
            if (helper.resolveLengthForProperty("height") == 0.0f) size.height += padding.top + padding.bottom;
        }

        // Round up the size to whole units.
        size.width = (float)Math.ceil(size.width);
        size.height = (float)Math.ceil(size.height);

        return size;
    }

    public PapyrusButton(Context context, Rect frame)
    {
        super(context, frame);
    }

    public void initAttributes()
    {
        // Superclass attributes are set first so these defaults take effect after them.
        super.initAttributes();

        // Default title colors are opaque black, and opaque mid grey (179 of 255 per channel) when
        // disabled; setObject passes these as fallbacks when the color properties are absent.
        mLabelColor = Color.argb(255, 0, 0, 0);
        mHighlightedLabelColor = Color.argb(255, 0, 0, 0);
        mSelectedLabelColor = Color.argb(255, 0, 0, 0);
        mDisabledLabelColor = Color.argb(255, 179, 179, 179);

        // Content such as the mask view or a stretched background is cut off at this view's edges.
        this.setClipsToBounds(true);
    }

    public void initSubviews()
    {
        super.initSubviews();

        // The inner button covers the whole bounds and grows or shrinks with this view because of
        // the flexible-size mask.
        mButton = new UIButton(this.getContext(), this.getBounds());
        mButton.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mButton.setTitleAlignment(NSText.NSTextAlignment.Center);
        mButton.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(UIView.UIViewContentMode.FILL);
        mButton.setBackgroundScaleMode(UIView.UIViewContentMode.FILL);
        // Registered for every button, so a completed tap always plays the sound and invokes the
        // action, whatever handlers setObject adds.
        mButton.addTargetWithAction(this, "buttonPressed", UIControl.EventTouchUpInside);
        this.addView(mButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.getMeasuredWidth() == 0 && this.getMeasuredHeight() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        // Must run first: every valueForProperty-style lookup below reads from the object and
        // helper stored by the superclass.
        super.setObject(object, objectHelper);

        // Labels are set before setLabelHidden at the end, which needs mLabel and mSelectedLabel
        // to restore or clear titles.
        this.setLabel(this.valueForProperty("label", null));
        this.setSelectedLabel(this.valueForProperty("selected-label", null));
        this.setDisabledLabel(this.valueForProperty("disable-label", null));
        this.setWaitingLabel(this.valueForProperty("waiting-label", null));

        UIImage image = null;
        // For lazily loaded objects the "image" property is not read here, so the URL and
        // asynchronous paths below supply the image.
        if (object.isLazyLoading() == false) {
            image = this.imageForProperty("image", this.isImageDownloadable());
        }
        this.setImage(image);
        // Color properties become solid images the size of the current bounds and fill the
        // highlighted, selected and disabled background slots; image properties loaded further
        // down may replace them.
        this.setHighlightedBackgroundImage(this.imageWithColorForProperty("highlight-background-color", this.getBounds().size()));
        this.setSelectedBackgroundImage(this.imageWithColorForProperty("selected-background-color", this.getBounds().size()));
        this.setDisabledBackgroundImage(this.imageWithColorForProperty("disable-background-color", this.getBounds().size()));
        this.setMaskImage(this.stretchedImageForProperty("mask-image"));
        this.setLabelFont(objectHelper.resolveFontForProperty("label-font", "1"));
        this.setLabelAlignment(this.textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
        this.setLineBreakMode(this.lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
        this.setNumberOfLines(this.intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
        this.setLabelColor(this.colorForProperty("label-color", mLabelColor));
        this.setHighlightedLabelColor(this.colorForProperty("highlight-label-color", mHighlightedLabelColor));
        this.setSelectedLabelColor(this.colorForProperty("selected-label-color", mSelectedLabelColor));
        this.setDisabledLabelColor(this.colorForProperty("disable-label-color", mDisabledLabelColor));
        this.setContentPadding(objectHelper.resolveSideForProperty("content-padding"));
        this.setScaleMode(this.contentModeForProperty("scale-mode", mButton.getScaleMode()));
        // Enabled is applied before selected because setSelected may override it through the
        // enable- or disable-when-selected properties.
        this.setEnabled(this.boolValueForProperty("enabled", true));
        this.setSelected(this.boolValueForProperty("selected", false));
        this.setLabelHidden(this.boolValueForProperty("label-hidden", false));

        // When no image came from "image", "image-url" is tried next: a cached copy is shown at
        // once, otherwise it is downloaded and didLoadImage fills it in when it arrives.
        if (this.getImage() == null) {
            Uri imageURL = this.URLForProperty("image-url");
            if (imageURL != null) {
                String imageName = this.getImageCacheNameForURL(imageURL);
                UIImage cachedImage = this.getResourceLoader().cachedImageNamed(imageName);
                if (cachedImage == null) {
                    this.loadImageAtURL(imageURL, imageName, new RunBlock() {
                        public void run(Object param) {
                            UIImage imageFromURL = (UIImage)param;
                            didLoadImage(imageFromURL);
                        }
                    });
                } else {
                    didLoadImage(cachedImage);
                }
            } else {
                this.loadImageForProperty("image", new RunBlock() {
                    public void run(Object param) {
                        UIImage imageFromNamed = (UIImage)param;
                        didLoadImage(imageFromNamed);
                    }
                });
            }
            // If no image has been set by the time the load calls return, the default image is
            // shown, and a later load result from didLoadImage replaces it.
            if (this.getImage() == null) this.setImage(this.getDefaultImage());
        }

        this.loadImageForProperty("highlight-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setHighlightedImage(image);
            }
        });

        this.loadImageForProperty("selected-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setSelectedImage(image);
            }
        });

        this.loadImageForProperty("disable-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setDisabledImage(image);
            }
        });

        // The content background writes the same normal and disabled slots as setImage, so when it
        // loads it replaces whatever image is shown there.
        this.loadImageForProperty("content-background-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setContentBackgroundImage(image);
            }
        });

        this.loadImageForProperty("highlight-background-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setHighlightedBackgroundImage(image);
            }
        });

        this.loadImageForProperty("selected-background-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setSelectedBackgroundImage(image);
            }
        });

        this.loadImageForProperty("disable-background-image", new RunBlock() {
            public void run(Object param) {
                UIImage image = (UIImage)param;
                setDisabledBackgroundImage(image);
            }
        });

        // The sound is prepared here so buttonPressed can play it on each tap.
        this.prepareSoundForProperty("sound");
        // Each extra handler is registered only when its action or script property exists, so
        // buttons without them do no lookups on touch. Touch-up handlers share TouchUpInside with
        // buttonPressed, so both run on one tap.
        if (this.hasActionWhenTouchedDown() || this.hasScriptWhenTouchedDown()) {
            mButton.addTargetWithAction(this, "buttonTouchedDown", UIControl.EventTouchDown);
        }
        if (this.hasActionWhenTouchedUp() || this.hasScriptWhenTouchedUp()) {
            mButton.addTargetWithAction(this, "buttonTouchedUp", UIControl.EventTouchUpInside);
        }
        if (this.hasActionWhenTouchedCancel() || this.hasScriptWhenTouchedCancel()) {
            mButton.addTargetWithAction(this, "buttonTouchedCancel", UIControl.EventTouchCancel);
        }
        // The starting enabled state becomes the value stopActivityIndicator restores if
        // setEnabled was not called during an activity.
        mLastEnabled = this.isEnabled();
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.replaceObject(object, objectHelper);

        // A replaced object reapplies only enabled and selected; labels, images and colors keep
        // the values from setObject.
        this.setEnabled(this.boolValueForProperty("enabled", true));
        this.setSelected(this.boolValueForProperty("selected", false));
    }

    // Button states: 0 normal, 1 highlighted, 2 disabled, 4 selected; combined states are OR-ed.
    public void setLabel(String label)
    {
        mLabel = label;
        // The highlighted slot also gets the normal label so the text stays the same while the
        // button is pressed.
        mButton.setTitle(label, UIControl.StateNormal);
        mButton.setTitle(mLabel, UIControl.StateHighlighted);
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setSelectedLabel(String selectedLabel)
    {
        mSelectedLabel = selectedLabel;
        mButton.setTitle(selectedLabel, UIControl.StateSelected);
        // State 5 is highlighted plus selected, so pressing a selected button keeps showing the
        // selected label.
        mButton.setTitle(mSelectedLabel, 5);
    }

    public String getSelectedLabel()
    {
        return mSelectedLabel;
    }

    public void setDisabledLabel(String disabledLabel)
    {
        mDisabledLabel = disabledLabel;
        mButton.setTitle(disabledLabel, UIControl.StateDisabled);
        // State 6 is disabled plus selected, so a selected button that is disabled shows the
        // disabled label.
        mButton.setTitle(mDisabledLabel, 6);
    }

    public String getDisabledLabel()
    {
        return mDisabledLabel;
    }

    public void setWaitingLabel(String waitingLabel)
    {
        // Only stored; startActivityIndicator shows it in place of the label.
        mWaitingLabel = waitingLabel;
    }

    public String getWaitingLabel()
    {
        return mWaitingLabel;
    }
    
    public void setImage(UIImage image)
    {
        // The normal slot is always written, so a null clears it. The disabled slot is written
        // only for a non-null image, so clearing the normal image keeps the old disabled one.
        mButton.setBackgroundImage(image, UIControl.StateNormal);
        if (image != null) {
	        mButton.setBackgroundImage(image, UIControl.StateDisabled);
        }
        // The old image is released before the new one is retained; the field therefore always
        // holds exactly one retain of the latest value.
        this.releaseImage(mImage);
        mImage = this.retainImage(image);
    }

    public UIImage getImage()
    {
        // Reads the normal slot, which setContentBackgroundImage also writes, so the result is
        // whichever of the two setters ran last.
        return mButton.getBackgroundImage(UIControl.StateNormal);
    }
    
    public void setHighlightedImage(UIImage highlightedImage)
    {
        mButton.setBackgroundImage(highlightedImage, UIControl.StateHighlighted);
        if (highlightedImage != null) {
	        // State 5 (highlighted plus selected) reuses the pressed image so a selected button
	        // shows it while being touched.
	        mButton.setBackgroundImage(highlightedImage, 5);
        }
        this.releaseImage(mHighlightedImage);
        mHighlightedImage = this.retainImage(highlightedImage);
    }

    public UIImage getHighlightedImage()
    {
        return mButton.getBackgroundImage(UIControl.StateHighlighted);
    }
    
    public void setSelectedImage(UIImage selectedImage)
    {
        mButton.setBackgroundImage(selectedImage, UIControl.StateSelected);
        if (selectedImage != null) {
	        // State 6 is disabled plus selected; it is written only for non-null images, so a null
	        // leaves that slot unchanged.
	        mButton.setBackgroundImage(selectedImage, 6);
        }
        this.releaseImage(mSelectedImage);
        mSelectedImage = this.retainImage(selectedImage);
    }

    public UIImage getSelectedImage()
    {
        return mButton.getBackgroundImage(UIControl.StateSelected);
    }
    
    public void setDisabledImage(UIImage disabledImage)
    {
        mButton.setBackgroundImage(disabledImage, UIControl.StateDisabled);
        if (disabledImage != null) {
	        mButton.setBackgroundImage(disabledImage, 6);
        }
        this.releaseImage(mDisabledImage);
        mDisabledImage = this.retainImage(disabledImage);
    }

    public UIImage getDisabledImage()
    {
        return mButton.getBackgroundImage(UIControl.StateDisabled);
    }

    public void setMaskImage(UIImage maskImage)
    {
        // The mask view is created once, as a child of the inner button that resizes with it; a
        // later null only clears its image and leaves the view in place.
        if (mMaskView == null && maskImage != null) {
            mMaskView = new UIImageView(this.getContext());
            mMaskView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mMaskView.setBackgroundColor(Color.TRANSPARENT);
            mButton.addView(mMaskView);
        }

        if (mMaskView != null) {
            mMaskView.setImage(maskImage);
        }

        this.releaseImage(mMaskImage);
        mMaskImage = this.retainImage(maskImage);
    }

    public UIImage getMaskImage()
    {
        // Null both when no mask was ever set and when a mask was set and then cleared.
        return (mMaskView != null) ? mMaskView.getImage() : null;
    }
    
    public void setContentBackgroundImage(UIImage contentBackgroundImage)
    {
        mButton.setBackgroundImage(contentBackgroundImage, UIControl.StateNormal);
        if (contentBackgroundImage != null) {
            mButton.setBackgroundImage(contentBackgroundImage, UIControl.StateDisabled);
        }
        this.releaseImage(mBackgroundImage);
        mBackgroundImage = this.retainImage(contentBackgroundImage);
    }

    public UIImage getContentBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateNormal);
    }
    
    public void setHighlightedBackgroundImage(UIImage highlightedBackgroundImage)
    {
        mButton.setBackgroundImage(highlightedBackgroundImage, UIControl.StateHighlighted);
        if (highlightedBackgroundImage != null) {
	        // Highlighted background also covers state 5 so a selected button shows it while
	        // pressed.
	        mButton.setBackgroundImage(highlightedBackgroundImage, 5);
        }
        this.releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = this.retainImage(highlightedBackgroundImage);
    }

    public UIImage getHighlightBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateHighlighted);
    }
    
    public void setSelectedBackgroundImage(UIImage selectedBackgroundImage)
    {
        mButton.setBackgroundImage(selectedBackgroundImage, UIControl.StateSelected);
        if (selectedBackgroundImage != null) {
	        mButton.setBackgroundImage(selectedBackgroundImage, 6);
        }
        this.releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = this.retainImage(selectedBackgroundImage);
    }

    public UIImage getSelectedBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateSelected);
    }
    
    public void setDisabledBackgroundImage(UIImage disabledBackgroundImage)
    {
        mButton.setBackgroundImage(disabledBackgroundImage, UIControl.StateDisabled);
        if (disabledBackgroundImage != null) {
	        // Shares state 6 with setSelectedBackgroundImage and setSelectedImage; the setter
	        // called last decides what a disabled, selected button shows.
	        mButton.setBackgroundImage(disabledBackgroundImage, 6);
        }
        this.releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = this.retainImage(disabledBackgroundImage);
    }

    public UIImage getDisabledBackgroundImage()
    {
        return mButton.getBackgroundImage(UIControl.StateDisabled);
    }

    public void setLabelFont(UIFont labelFont)
    {
        mButton.setTitleFont(labelFont);
    }

    public UIFont getLabelFont()
    {
        return mButton.getTitleFont();
    }
    
    public void setLabelAlignment(NSText.NSTextAlignment labelAlignment)
    {
        mButton.setTitleAlignment(labelAlignment);
    }

    public NSText.NSTextAlignment getLabelAlignment()
    {
        return mButton.getTitleAlignment();
    }

    public void setNumberOfLines(int numberOfLines)
    {
        mButton.setNumberOfLines(numberOfLines);
    }
    
    public int getNumberOfLines()
    {
        return mButton.getNumberOfLines();
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode)
    {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode()
    {
        return mButton.getLineBreakMode();
    }
   
    public void setLabelColor(int labelColor)
    {
        // The field is kept separately from mButton so getLabelColor and setObject's fallback can
        // read it back.
        mLabelColor = labelColor;
        mButton.setTitleColor(labelColor, UIControl.StateNormal);
    }

    public int getLabelColor()
    {
        return mLabelColor;
    }

    public void setHighlightedLabelColor(int highlightedLabelColor)
    {
        mHighlightedLabelColor = highlightedLabelColor;
        mButton.setTitleColor(mHighlightedLabelColor, UIControl.StateHighlighted);
        // Also applied to state 5 so a selected button uses the pressed color while being touched.
        mButton.setTitleColor(mHighlightedLabelColor, 5);
    }

    public int getHighlightedLabelColor()
    {
        return mHighlightedLabelColor;
    }

    public void setSelectedLabelColor(int selectedLabelColor)
    {
        mSelectedLabelColor = selectedLabelColor;
        mButton.setTitleColor(mSelectedLabelColor, UIControl.StateSelected);
    }

    public int getSelectedLabelColor()
    {
        return mSelectedLabelColor;
    }

    public void setDisabledLabelColor(int disabledLabelColor)
    {
        mDisabledLabelColor = disabledLabelColor;
        mButton.setTitleColor(mDisabledLabelColor, UIControl.StateDisabled);
    }

    public int getDisabledLabelColor()
    {
        return mDisabledLabelColor;
    }

    public void setLabelHidden(boolean labelHidden)
    {
        mLabelHidden = labelHidden;
        // Only the normal and selected titles are cleared; the highlighted and combined-state
        // titles keep their text, and unhiding restores them from the stored labels.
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

    public void setContentPadding(Side contentPadding)
    {
        // The padding becomes content insets on the inner button; getContentPadding reads them
        // back field by field, so no copy is kept here.
        mButton.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(contentPadding.top, contentPadding.right, contentPadding.bottom, contentPadding.left));
    }

    public Side getContentPadding()
    {
        float top = mButton.getContentEdgeInsets().top;
        float right = mButton.getContentEdgeInsets().right;
        float bottom = mButton.getContentEdgeInsets().bottom;
        float left = mButton.getContentEdgeInsets().left;
        return new Side(top, right, bottom, left);
    }
    
    public void setScaleMode(UIView.UIViewContentMode scaleMode)
    {
        // One mode covers both the foreground and background images of the inner button; the field
        // returns the mode last set.
        mScaleMode = scaleMode;
        mButton.setScaleMode(scaleMode);
        mButton.setBackgroundScaleMode(scaleMode);
    }

    public UIView.UIViewContentMode getScaleMode()
    {
        return mScaleMode;
    }

    public void setEnabled(boolean enabled)
    {
        // The enabled state is set on both this view and the inner button, and isEnabled reads the
        // inner button.
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
        // While the activity indicator runs, the requested state is recorded rather than lost, and
        // stopActivityIndicator reapplies it.
        if (mActivityStarted) mLastEnabled = enabled;
    }

    public boolean isEnabled() 
    {
        return mButton.isEnabled();
    }
    
    public void setHighlighted(boolean highlighted)
    {
        mButton.setHighlighted(highlighted);
    }

    public boolean isHighlighted() 
    {
        return mButton.isHighlighted();
    }
    
    public void setSelected(boolean selected)
    {
        mButton.setSelected(selected);

        // Dependent properties are checked in order, so when two conflict the later wins. For
        // example, with both enable-when-selected and disable-when-selected set, setSelected(true)
        // ends disabled, and with both shows- and hides-when-selected set it ends hidden.
        if (this.boolValueForProperty("enable-when-selected", false)) {
            this.setEnabled(selected);
        }
        if (this.boolValueForProperty("disable-when-selected", false)) {
            this.setEnabled(!selected);
        }
        if (this.boolValueForProperty("shows-when-selected", false)) {
            this.setHidden(!selected);
        }
        if (this.boolValueForProperty("hides-when-selected", false)) {
            this.setHidden(selected);
        }
    }

    public boolean isSelected()
    {
        return mButton.isSelected();
    }

    public void setProperties(HashMap<String, Object> properties)
    {
        super.setProperties(properties);

        // Only selected, label and image get button-specific handling; any other key is left to
        // the superclass call above.
        for(String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("selected")) {
                // Only the exact string "yes" selects; any other value deselects.
                this.setSelected(value.equals("yes"));
            } else if (key.equals("label")) {
                this.setLabel(value);
            } else if (key.equals("image")) {
                // A new image name is loaded asynchronously and shown through didLoadImage, the
                // same path setObject uses.
                this.loadImageForName(value, new RunBlock() {
                    public void run(Object param) {
                        UIImage imageFromNamed = (UIImage)param;
                        didLoadImage(imageFromNamed);
                    }
                });
            }
        }
    }

    public void startActivityIndicator()
    {
        // Without a waiting label a single space replaces the title and the superclass indicator
        // is started. With one, the waiting text alone is shown and no superclass indicator is
        // started.
        String label = (mWaitingLabel != null) ? mWaitingLabel : " ";
        mButton.setTitle(label, UIControl.StateNormal);
        mButton.setTitle(label, UIControl.StateHighlighted);
        if (mWaitingLabel == null) super.startActivityIndicator();

        // The current state is saved before setEnabled(false), and mActivityStarted is set only
        // afterwards, so that forced false is not recorded as the state to restore.
        mLastEnabled = this.isEnabled();
        this.setEnabled(false);
        mActivityStarted = true;
    }

    public void stopActivityIndicator()
    {
        // The superclass indicator is stopped even when a waiting label meant it was never
        // started.
        super.stopActivityIndicator();
        // The normal title is restored only when the label is not hidden; the highlighted title
        // always gets mLabel back.
        if (!mLabelHidden) mButton.setTitle(mLabel, UIControl.StateNormal);
        mButton.setTitle(mLabel, UIControl.StateHighlighted);
        // Cleared before setEnabled, so the restore applies the saved state rather than recording
        // it again.
        mActivityStarted = false;
        this.setEnabled(mLastEnabled);
    }

    /**
     * Inner area of the bounds after padding. For example, bounds 100 by 40 with padding 5 top and
     * bottom and 10 left and right give x 10, y 5, width 80, height 30.
     */
    public Rect getIndicatorBounds()
    {
        float x = this.getContentPadding().left;
        float y = this.getContentPadding().top;
        float w = this.getBounds().width - (this.getContentPadding().left + this.getContentPadding().right);
        float h = this.getBounds().height - (this.getContentPadding().top + this.getContentPadding().bottom);
        
        return new Rect(x, y, w, h);
    }

    /**
     * Shared callback for asynchronous image loads; the result goes through setImage, so it fills
     * the normal and, when non-null, disabled slots and is retained.
     */
    public void didLoadImage(UIImage image)
    {
        this.setImage(image);
    }

    protected void performActionWhenTouchedDown()
    {
        // Params are looked up only when an action is configured; with no action nothing is sent
        // to the delegate.
        String action = this.valueForProperty("action-when-touched-down", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-down");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenTouchedDown()
    {
        // The form id is optional and may be passed to the delegate as null.
        String script = this.valueForProperty("script-when-touched-down", null);
        if (script != null) {
            String formID = this.valueForProperty("form-when-touched-down", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    /**
     * setObject uses this and the other has-methods to decide which touch handlers to register.
     */
    protected boolean hasActionWhenTouchedDown()
    {
        return (this.valueForProperty("action-when-touched-down", null) != null);
    }

    protected boolean hasScriptWhenTouchedDown()
    {
        return (this.valueForProperty("script-when-touched-down", null) != null);
    }

    protected void performActionWhenTouchedUp()
    {
        String action = this.valueForProperty("action-when-touched-up", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-up");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenTouchedUp()
    {
        String script = this.valueForProperty("script-when-touched-up", null);
        if (script != null) {
            String formID = this.valueForProperty("form-when-touched-up", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    protected boolean hasActionWhenTouchedUp()
    {
        return (this.valueForProperty("action-when-touched-up", null) != null);
    }

    protected boolean hasScriptWhenTouchedUp()
    {
        return (this.valueForProperty("script-when-touched-up", null) != null);
    }


    protected void performActionWhenTouchedCancel()
    {
        String action = this.valueForProperty("action-when-touched-cancel", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-cancel");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenTouchedCancel()
    {
        String script = this.valueForProperty("script-when-touched-cancel", null);
        if (script != null) {
            String formID = this.valueForProperty("form-when-touched-cancel", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, script, formID);
        }
    }

    protected boolean hasActionWhenTouchedCancel()
    {
        return (this.valueForProperty("action-when-touched-cancel", null) != null);
    }

    protected boolean hasScriptWhenTouchedCancel()
    {
        return (this.valueForProperty("script-when-touched-cancel", null) != null);
    }

    /**
     * Called on every completed tap inside the button: the sound prepared in setObject plays
     * first, then the superclass action is invoked.
     */
    public void buttonPressed(View sender)
    {
        this.playSoundForProperty("sound");
        this.invokeAction();
    }

    public void buttonTouchedDown(View sender)
    {
        // The action is dispatched before the script when both are configured; the touch-up and
        // cancel handlers keep the same order.
        this.performActionWhenTouchedDown();
        this.performScriptWhenTouchedDown();
    }

    public void buttonTouchedUp(View sender)
    {
        this.performActionWhenTouchedUp();
        this.performScriptWhenTouchedUp();
}

    public void buttonTouchedCancel(View sender)
    {
        this.performActionWhenTouchedCancel();
        this.performScriptWhenTouchedCancel();
    }

    public void touchesBegan(MotionEvent event)
    {
        // While the inner button is disabled the touch is dropped here and never reaches the
        // superclass.
        if (mButton.isEnabled()) {
            super.touchesBegan(event);
        }
    }
    
    public void release()
    {
        // The superclass is released first; each retained image is then released once and its
        // field nulled so a second release() does not release it again.
        super.release();

        this.releaseImage(mImage);
        mImage = null;
        this.releaseImage(mHighlightedImage);
        mHighlightedImage = null;
        this.releaseImage(mSelectedImage);
        mSelectedImage = null;
        this.releaseImage(mDisabledImage);
        mDisabledImage = null;
        
        this.releaseImage(mMaskImage);
        mMaskImage = null;
        this.releaseImage(mBackgroundImage);
        mBackgroundImage = null;
        this.releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = null;
        this.releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = null;
        this.releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = null;
    }
}
