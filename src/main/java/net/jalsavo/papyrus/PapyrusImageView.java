/*
 * Shows one image in an object view through a BKImageView child, with an optional mask image view
 * laid over the frame the image actually occupies. setObject reads the object's properties while
 * the child's layout is locked. If no image results, it loads one from url or image-url (cache
 * first, then loadImageAtURL) or from filename, and shows the default image meanwhile. Every load
 * path ends in didLoadImage, which sets the image, with a transition if loading-duration is
 * positive, then fires the when-loaded action and script. Each setImage or setMaskImage hands the
 * previous image to releaseImage and keeps what retainImage returns, and release() gives up both.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptImage;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIVisualEffect;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusImageView extends PapyrusObjectView {

    private BKImageView mImageView;
    private float mLoadingDuration;
    private UIImage mImage;
    private UIImageView mMaskView;
    private UIImage mMaskImage;

    /**
     * Computes a preferred size before any view exists, trying in order: explicit content-size,
     * the filename image, the image named after url or image-url, default-image, then
     * default-size. Example: content-size 0x0, filename naming a 200x100 image, parent 150x300,
     * gives 150x100.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentRect) {
        Size size = helper.resolveSizeForProperty("content-size");
        // Exactly 0x0 means content-size is unset; any other size skips every image lookup and is
        // only capped below.
        if (size.equals(new Size(0.0f, 0.0f))) {
            String filename = helper.valueForProperty("filename");
            if (filename.length() > 0) {
                size = getSizeForImageNamed(filename, helper);
            }
            // The URL path runs only when filename is empty. url wins over image-url, and the URL
            // is mapped to its image cache name so it can be measured like a named image.
            if (filename.length() == 0) {
                Uri url = helper.URLForProperty("url");
                if (url == null) {
                    url = helper.URLForProperty("image-url");
                }
                if (url != null) {
                    filename = helper.getImageCacheNameForURL(url);
                }
            }
            if (filename.length() > 0) {
                size = getSizeForImageNamed(filename, helper);
            }
            // If the lookups still leave 0x0, default-image is measured, and if that is also 0x0,
            // default-size is used as given.
            if (size.equals(new Size(0.0f, 0.0f))) {
                String defaultImage = helper.valueForProperty("default-image");
                if (defaultImage.length() > 0) {
                    size = getSizeForImageNamed(defaultImage, helper);
                }
                if (size.equals(new Size(0.0f, 0.0f))) {
                    size = helper.resolveSizeForProperty("default-size");
                }
            }
        }

        // Each dimension is clamped on its own, so aspect ratio is not kept: 400x200 in a 100x300
        // parent becomes 100x200.
        size.width = Math.min(size.width, parentRect.width);
        size.height = Math.min(size.height, parentRect.height);
        return size;
    }

    public PapyrusImageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Transparent and non-interactive, and clipping keeps the image child from drawing past
        // this view's bounds.
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
        setClipsToBounds(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The child fills the bounds and resizes with them. FIT and center gravity are only
        // defaults, which setObject passes back as fallbacks for scale-mode and content-gravity.
        mImageView = new BKImageView(getContext(), getBounds());
        // Flexible width and height
        mImageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        addView(mImageView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // The mask follows the image frame inside the child rather than the whole bounds, so it is
        // re-synced after each layout pass.
        if (mMaskView != null) {
            mMaskView.setFrame(mImageView.getImageFrame());
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Lock layout until the configuration is done
        mImageView.lockLayout();

        // With lazy loading no image is set here, so the block below loads by URL or filename.
        // Otherwise filename is resolved directly through imageForProperty.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));

        setMaskImage(stretchedImageForProperty("mask-image"));
        // Each current child setting is passed as the fallback, so an absent property keeps the
        // value from initSubviews.
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setGravity(gravityForProperty("content-gravity", mImageView.getGravity()));
        setVisualEffect(visualEffectForProperty("visual-effect", null));
        setScalesInBackground(boolValueForProperty("scales-in-background", false));
        setLoadingDuration(floatValueForProperty("loading-duration", 0.0f));
        setConstraintSize(helper.resolveSizeForProperty("constraint-size"));
        setConstraintDisabled(boolValueForProperty("constraint-disabled", false));

        // Final so the load callbacks can capture it and report which name finished loading.
        final String imageName;

        // Runs only when no image was set above, either because of lazy loading or because
        // filename gave no image.
        if (getImage() == null) {
            Uri url = URLForProperty("url");
            if (url == null) {
                url = URLForProperty("image-url");
            }
            if (url != null) {
                imageName = getImageCacheNameForURL(url);
                // A cache hit goes straight to didLoadImage, so the when-loaded action and script
                // fire inside setObject. A miss calls loadImageAtURL, whose callback applies the
                // image the same way.
                UIImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    loadImageAtURL(url, imageName, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            PapyrusImageView.this.didLoadImage(image, imageName);
                        }
                    });

                } else {
                    didLoadImage(image, imageName);
                }

            } else {
                // Without any URL, the filename is loaded by name. With lazy loading, this is
                // where that image is first requested.
                imageName = valueForProperty("filename", null);
                if (imageName != null) {
                    loadImageForName(imageName, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            PapyrusImageView.this.didLoadImage(image, imageName);
                        }
                    });
                }
            }

            // If nothing has set an image by now, the default image is shown. A load callback that
            // runs after this point replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        // Unlock and commit layout:
        mImageView.commitLayout();

        // Finally, request to do layout for myself.
        requestLayout();
    }

    /**
     * The child switches to the new image first and the mask is re-aligned to the new image frame.
     * Only then is the old image released, and mImage keeps whatever retainImage returns.
     */
    public void setImage(UIImage image) {
        mImageView.setImage(image);
        if (mMaskView != null) {
            mMaskView.setFrame(mImageView.getImageFrame());
        }
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    /**
     * Works like setImage(UIImage), but passes a transition of duration seconds to the child in
     * milliseconds: 0.3 becomes 300.
     */
    public void setImage(UIImage image, float duration) {
        mImageView.setImage(image, (long)(duration * 1000));
        if (mMaskView != null) {
            mMaskView.setFrame(mImageView.getImageFrame());
        }
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public UIImage getImage() {
        return mImage;
    }

    /**
     * The mask view is created on the first non-null mask and kept from then on. It sits inside
     * the image child, and FIT_XY stretches the mask over whatever frame it is given.
     */
    public void setMaskImage(UIImage image) {
        if (mMaskView == null) {
            if (image != null) {
                mMaskView = new UIImageView(getContext());
                mMaskView.setFrame(getBounds());
                // Flexible width and height
                mMaskView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
                mMaskView.setBackgroundColor(Color.TRANSPARENT);
                mMaskView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageView.addView(mMaskView);
            }
        }
        // A null mask with no mask view yet does nothing, so no view is created just to clear it.
        // Otherwise the image and the retained reference are swapped as in setImage.
        if (mMaskView != null) {
            mMaskView.setImage(image);
            releaseImage(mMaskImage);
            mMaskImage = retainImage(image);
        }
    }

    public UIImage getMaskImage() {
        return mMaskImage;
    }

    /**
     * Scale mode changes where the image sits, so the mask frame is re-synced.
     */
    public void setScaleMode(UIView.UIViewContentMode contentMode) {
        mImageView.setScaleMode(contentMode);
        if (mMaskView != null) {
            mMaskView.setFrame(mImageView.getImageFrame());
        }
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    /**
     * Gravity also moves the image frame, so the mask is re-aligned here too.
     */
    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
        if (mMaskView != null) {
            mMaskView.setFrame(mImageView.getImageFrame());
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public void setVisualEffect(UIVisualEffect visualEffect) {
        mImageView.setVisualEffect(visualEffect);
    }

    public UIVisualEffect getVisualEffect() {
        return mImageView.getVisualEffect();
    }

    public void setScalesInBackground(boolean scalesInBackground) {
        mImageView.setScalesInBackground(scalesInBackground);
    }

    public boolean getScalesInBackground() {
        return mImageView.getScalesInBackground();
    }

    /**
     * Only stored here; didLoadImage reads it and picks the timed setImage when it is above zero.
     */
    public void setLoadingDuration(float loadingDuration) {
        mLoadingDuration = loadingDuration;
    }

    public float getLoadingDuration() {
        return mLoadingDuration;
    }

    public void setConstraintSize(Size size) {
        mImageView.setConstraintSize(size);
    }

    public Size getConstraintSize() {
        return mImageView.getConstraintSize();
    }

    public void setConstraintDisabled(boolean disabled) {
        mImageView.setConstraintDisabled(disabled);
    }

    public boolean isConstraintDisabled() {
        return mImageView.isConstraintDisabled();
    }

    /**
     * Background, border and corner radius apply to the image child, while this view itself stays
     * transparent.
     */
    @Override
    public void setContentBackgroundColor(int backgroundColor) {
        mImageView.setBackgroundColor(backgroundColor);
    }

    @Override
    public int getContentBackgroundColor() {
        return mImageView.getBackgroundColor();
    }

    @Override
    public void setContentBorderWidth(float borderWidth) {
        mImageView.setBorderWidth(borderWidth);
    }

    @Override
    public float getContentBorderWidth() {
        return mImageView.getBorderWidth();
    }

    @Override
    public void setContentBorderColor(int borderColor) {
        mImageView.setBorderColor(borderColor);
    }

    @Override
    public int getContentBorderColor() {
        return mImageView.getBorderColor();
    }

    @Override
    public void setContentBorderRadius(float borderRadius) {
        mImageView.setCornerRadius(borderRadius);
    }

    @Override
    public float getContentBorderRadius() {
        return mImageView.getCornerRadius();
    }

    /**
     * After the superclass applies the values, each url, image-url, filename or data key starts
     * its own load that ends in didLoadImage. Other keys are left to the superclass. If several
     * image keys arrive together, each starts a separate load.
     */
    @Override
    public void setProperties(HashMap<String, Object> newProps) {
        super.setProperties(newProps);

        for(String name : newProps.keySet()) {
            String newValue = NSDictionary.getStringForKey(newProps, name);
            if (name.equals("url") || name.equals("image-url")) {
                // url and image-url share one path, resolved through the cache name exactly as in
                // setObject.
                final Uri url = NSURL.getURLWithString(newValue);
                final String imageName = getImageCacheNameForURL(url);
                UIImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    loadImageAtURL(url, imageName, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            PapyrusImageView.this.didLoadImage(image, imageName);
                        }
                    });
                } else {
                    didLoadImage(image, imageName);
                }

            } else if (name.equals("filename")) {
                // A filename whose safe string is empty starts no load and leaves the current
                // image in place.
                final String imageName = NSString.safeString(newValue);
                if (imageName.length() > 0) {
                    loadImageForName(newValue, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            PapyrusImageView.this.didLoadImage(image, imageName);
                        }
                    });
                }

            } else if (name.equals("data")) {
                // A data value is loaded as a data URL. Its callback passes a null name, so the
                // when-loaded action gets no filename parameter and the temporary script form has
                // no filename entry.
                String data = NSString.safeString(newValue);
                if (data.length() > 0) {
                    loadImageWithDataURL(newValue, new RunBlock() {
                        @Override
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            PapyrusImageView.this.didLoadImage(image, null);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // reset brings back the default image. Every other action goes to the superclass.
        if (action.equals("reset")) {
            setImage(getDefaultImage());
        } else {
            super.performAction(action, params);
        }
    }

    /**
     * Shared end of every load path. It applies the image, with a transition of mLoadingDuration
     * seconds when positive, then fires the when-loaded action before the when-loaded script.
     * imageName is null for data loads.
     */
    public void didLoadImage(UIImage image, String imageName) {
        // Setup loaded image
        if (mLoadingDuration > 0.f) {
            setImage(image, mLoadingDuration);
        } else {
            setImage(image);
        }
        // Fire 'when-loaded' action
        performActionWhenLoadedForImageName(imageName);
        // Invoke 'when-loaded' script
        performScriptWhenLoadedForImageName(imageName);
    }

    // helper methods

    protected void performActionWhenLoadedForImageName(String imageName) {
        // Nothing happens unless action-when-loaded is set. params-when-loaded is wrapped as data
        // params, and the loaded name is added as filename when known.
        String action = valueForProperty("action-when-loaded", null);
        if (action != null) {
            // Prepare params
            HashMap<String, Object> props = paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            if (imageName != null) {
                params.setValueForProperty("filename", imageName);
            }
            // Fire action!
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenLoadedForImageName(String imageName) {
        String script = valueForProperty("script-when-loaded", null);
        if (script != null) {

            // Without form-when-loaded, the script gets a temporary map holding only the filename,
            // which is empty for data loads. With it, the named form is passed instead.
            String form = valueForProperty("form-when-loaded", null);
            if (form == null) {
                // Create a temporary form
                HashMap<String, Object> props = new HashMap<>();
                if (imageName != null) {
                    props.put("filename", imageName);
                }
                getDelegate().objectViewDidRequestToPerformScript(this, script, props);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // While an image is shown, assigning a BKScriptImage replaces it and returns null, and any
        // other value reads the current image back as a BKScriptImage. With no current image the
        // key falls through to the superclass, so this path cannot set the first image.
        if (key.equals("image")) {
            UIImage image = mImage;
            if (image != null) {
                if (value instanceof  BKScriptImage) {
                    setImage(((BKScriptImage)value).getImage());
                    return null;
                } else {
                    return new BKScriptImage(scriptContext, image);
                }
            }
        }
        return super.scriptDataForKey(scriptContext, key, value);
    }

    // Releasable implementation

    @Override
    public void release() {
        super.release();

        // Gives up this view's hold on both images after the superclass release. Nulling the
        // fields keeps a later setImage or setMaskImage from passing the same images to
        // releaseImage again.
        releaseImage(mImage);
        mImage = null;
        releaseImage(mMaskImage);
        mMaskImage = null;
    }
}
