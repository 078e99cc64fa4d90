/*
 * Table cell for a book's contents list that shows one entry as text, an image or a ready-made
 * view. setTocData picks the form by the entry's runtime type: text fills the label, while an
 * image or view becomes the background and empties the label. Theme and orientation are stored and
 * passed together to applyTheme whenever either changes, so the label and selection colors track
 * the current theme. setPreview dims the label and any background view to half opacity.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;

public class PapyrusContentsTableViewCell extends BKTableViewCell
{
    private String mTheme;
    private boolean mPreview;
    private PapyrusBook.Orientation mOrientation;

    public PapyrusContentsTableViewCell(Context context)
    {
        super(context);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // Font comes from localized resources, falling back to the label's current font.
        getTextLabel().setFont(BKResources.getLocalizedFont("ContentsTableViewCell", "TextLabel", getTextLabel().getFont()));
    }

    public void setOrientation(PapyrusBook.Orientation orientation)
    {
        mOrientation = orientation;

        // The theme passed here may still be null if setTheme has not yet been called.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme)
    {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }

    public void setTocData(Object tocData)
    {
        // Any other type is ignored and the cell keeps its previous content.
        if (tocData instanceof View) {
            setView((View)tocData);
        }
        else if (tocData instanceof UIImage) {
            setImage((UIImage)tocData);
        }
        else if (tocData instanceof String) {
            setText((String)tocData);
        }
    }

    public void setPreview(boolean preview)
    {
        mPreview = preview;
        if (getBackgroundView() != null) {
            // Background view alpha changes only when one exists; the label is always dimmed or
            // restored.
            UIView.setAlpha(getBackgroundView(), mPreview == false ? 1.0f : 0.5f);
        }
        getTextLabel().setAlpha(mPreview == false ? 1.0f : 0.5f);
    }

    private void setText(String text)
    {
        getTextLabel().setText(text);

        // Removes any image or view left by an earlier entry so only the text shows.
        setBackgroundView(null);
    }

    private void setImage(UIImage image)
    {
        // The image view is sized to the cell's current frame.
        UIImageView imageView = new UIImageView(getContext(), getFrame());
        imageView.setImage(image);

        setBackgroundView(imageView);

        // Empties the label so earlier text does not show over the image.
        getTextLabel().setText("");
    }

    private void setView(android.view.View view)
    {
        setBackgroundView(view);

        getTextLabel().setText("");
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        getTextLabel().setTextColor(themeData.getLabelColorForTheme(0, theme));
        // The selected color is the theme's menu color with alpha 75, while the label uses the
        // theme's label color.
        setSelectedColor(UIColor.getColorWithAlphaComponent(themeData.getMenuColorForTheme(1, theme), 75));

        // Only a PapyrusSbmlView background follows the theme, and only when setTheme or
        // setOrientation runs after that view was set.
        if (getBackgroundView() instanceof PapyrusSbmlView) {
            ((PapyrusSbmlView)getBackgroundView()).setTheme(theme);
        }
    }
}
