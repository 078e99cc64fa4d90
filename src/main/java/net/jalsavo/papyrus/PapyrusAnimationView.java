/*
 * Plays a frame-by-frame image animation from an object's properties. It reads the file name,
 * frame count, duration, repeat count and autoplay flag, and builds the frame names from the file
 * name and frame count. It then loads the frames now, or in the background with placeholder images
 * when the object is lazy. An internal UIImageView that fills the view does the playing.
 * Activation starts playback when autoplay is on and frames are set, deactivation stops it, and
 * release gives up the retained frame list.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAnimationView extends PapyrusObjectView
{
    private int mFrameCount;
    private String mFilename;
    private ArrayList<UIImage> mImageList;
    private UIImageView mImageView;
    private boolean mAutoplay;

    public PapyrusAnimationView(Context context, Rect rect)
    {
        super(context, rect);
    }

    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect)
    {
        // Size is chosen in order: an explicit "content-size", then the first frame's image, then
        // "default-image". A later step is tried only while the size is still 0x0.
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0, 0))) {
            String filename = helper.valueForProperty("filename");
            if (filename.length() > 0) {
                String pathToBeDeletedExtension = NSString.getStringByDeletingPathExtension(filename);
                String pathExtension = NSString.getPathExtension(filename);
                // For example, "walk.png" becomes "walk_1.png", which is then measured as the
                // first frame.
                String firstFrameName = String.format("%s_1.%s", pathToBeDeletedExtension, pathExtension);
                size = getSizeForImageNamed(firstFrameName, helper);
            }
            if (size.equals(new Size(0, 0))) {
                String defaultImage = helper.valueForProperty("default-image");
                if (defaultImage.length() > 0) {
                    size = getSizeForImageNamed(defaultImage, helper);
                }
            }
        }
        return size;
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
        // Touches are turned off, so the animation never handles input.
        setUserInteractionEnabled(false);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        mImageView = new UIImageView(getContext());
        // The image view fills the bounds and resizes with them.
        UIView.setFrame(mImageView, getBounds());
        // flexible width | flexible height
        UIView.setAutoresizingMask(mImageView, UIView.UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        addView(mImageView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // 화일명
        String filename = valueForProperty("filename");
        setFilename(filename);

        // 프레임 갯수
        int frameCount = intValueForProperty("frame-count", 0);
        setFrameCount(frameCount);

        // 애니메이션 딜레이
        long duration = (int)(floatValueForProperty("duration", 1.0f) * 1000);
        setDuration(duration);

        // 디폴트 0
        int repeatCount = intValueForProperty("repeat-count", 0);
        setRepeatCount(repeatCount);

        // 자동 재생
        boolean autoplay = boolValueForProperty("autoplay", true);
        setAutoplay(autoplay);

        ArrayList<UIImage> imageList = null;
        ArrayList<String> imageNames = getImageNamesForName(mFilename, mFrameCount);
        // Lazy objects skip the synchronous load and always take the background path below.
        if (object.isLazyLoading() == false) {
            imageList = getImageListForNames(imageNames, isImageDownloadable());
        }
        if (imageList == null) {
            // When the frames arrive, they replace the placeholders. Playback starts only if the
            // view is active by then and autoplay is on.
            loadImageListForNames(imageNames, new RunBlock() {
                @Override
                public void run(Object obj) {
                    ArrayList<UIImage> imageList = (ArrayList<UIImage>)obj;
                    setImageList(imageList);
                    if (activated() == true && mAutoplay == true) {
                        mImageView.startAnimating();
                    }
                }
            });
            // Placeholder frames, one per frame count, are shown until the callback runs.
            imageList = getDefaultImagesForCount(mFrameCount);
        }
        setImageList(imageList);
    }

    public void setImageList(ArrayList<UIImage> imageList)
    {
        // The old list is released before the new one is retained. The image view gets the list
        // that was passed in, and mImageList holds the retained result.
        releaseImageList(mImageList);
        mImageList = retainImageList(imageList);
        mImageView.setAnimationImages(imageList);
    }

    public ArrayList<UIImage> getImageList()
    {
        // Reads from the image view, not from mImageList.
        return mImageView.getAnimationImages();
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public void setFrameCount(int frameCount)
    {
        mFrameCount = frameCount;
    }

    public int getFrameCount()
    {
        return mFrameCount;
    }

    public void setDuration(long duration)
    {
        mImageView.setAnimationDuration(duration);
    }

    public long getDuration()
    {
        return mImageView.getAnimationDuration();
    }

    public void setRepeatCount(int repeatCount)
    {
        mImageView.setAnimationRepeatCount(repeatCount);
    }

    public void setAutoplay(boolean autoplay)
    {
        mAutoplay = autoplay;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void didActivate()
    {
        super.didActivate();
        // Playback starts only when autoplay is on and a frame list is set.
        if (mAutoplay == true && mImageList != null) {
            mImageView.startAnimating();
        }
    }

    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();
        mImageView.stopAnimating();
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void release()
    {
        super.release();
        releaseImageList(mImageList);
        // With mImageList set to null, a later didActivate will not start playback.
        mImageList = null;
    }
}
