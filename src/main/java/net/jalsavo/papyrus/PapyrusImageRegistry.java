package net.jalsavo.papyrus;

import android.util.DisplayMetrics;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.ImageRegistry;
import net.jalsavo.papyrus.sbml.ImageSpec;

/**
 * Subclasses supply file names through enumerateImageFiles. Selection is delegated to
 * ImageRegistry using a five-character suffix that describes the device.
 */
public abstract class PapyrusImageRegistry {

    protected ImageRegistry mImpl;
    protected String mBasePath;

    public PapyrusImageRegistry(String basePath) {
        mBasePath = basePath;

        // Initialize implementation object
        mImpl = new ImageRegistry(new String[0]);

        // Base initialization
        initImageList();
        initTargetSuffix();
    }

    // Protected methods

    /**
     * Notify all valid image files to ImageRegistry object.
     */
    protected void initImageList() {
        ArrayList<String> names = enumerateImageFiles();
        for (String name : names) {
            mImpl.addFileName(name);
        }
    }

    private final char[] mTargetSuffix = new char[5];

    /**
     * Slots 2 and 3 are left unset here and filled per call by selectImageNamed.
     */
    protected void initTargetSuffix() {
        // targetSuffix[0] = screen-size
        // targetSuffix[1] = aspect-ratio
        // targetSuffix[2] = orientation
        // targetSuffix[3] = resolution
        // targetSuffix[4] = density

        DisplayMetrics metrics = BaseKit.getDisplayMetrics();
        UIImage.Suffix screenSuffix = new UIImage.Suffix(metrics);

        mTargetSuffix[0] = screenSuffix.screenSize;
        mTargetSuffix[1] = screenSuffix.aspectRatio;
        mTargetSuffix[4] = screenSuffix.displayDensity;
    }

    // Public methods

    /**
     * Get base path of all images resource
     */
    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Select image file by specified parameters.
     * @param baseName
     * @param isLandscape
     * @param isRetina
     */
    public PapyrusImageSpec selectImageNamed(String baseName, boolean isLandscape, boolean isRetina) {
        // Works on a copy so one call's orientation and resolution never leak into the shared
        // template.
        char targetSuffix[] = mTargetSuffix.clone();
        targetSuffix[2] = (isLandscape ? 'l' : 'p');
        targetSuffix[3] = (isRetina ? '2' : '1');

        ImageSpec spec = mImpl.selectImage(baseName, targetSuffix);
        // Returns null when no file matches.
        return (spec != null ? new PapyrusImageSpec(spec) : null);
    }

    /**
     * Add a file name for consideration of image selection
     * @param name
     */
    public void addFileName(String name) {
        mImpl.addFileName(name);
    }

    // Overridable methods

    /**
     * Retrieve all valid filenames as array.
     * Please override this method.
     * @return An array object contains valid image filenames.
     */
    protected ArrayList<String> enumerateImageFiles() {
        return new ArrayList<>();
    }

    /**
     * Callers receive this shared list itself, not a copy.
     */
    private static ArrayList<String> sAvailableExtensions = NSArray.getArrayWithObjects(
            new String[]{"jpg", "jpeg", "png"});

    public static ArrayList<String> getAvailableExtensions() {
        return sAvailableExtensions;
    }
}
