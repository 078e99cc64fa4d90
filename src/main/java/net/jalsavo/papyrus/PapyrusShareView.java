/*
 * A panel of seven share buttons, each over a coloured circle, that passes a piece of text to a
 * delegate. loadFromXmlWithText inflates the layout and stores the text; inflation finds the
 * buttons and circles by tag in a fixed order and wires each button's touch-up action to its
 * handler. setTheme colours the panel and circles and sets each button's image from the shared
 * theme data. Six handlers ask the delegate to share the text under a service name, and the last
 * asks it to copy the text.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusShareView extends BKView {

    public interface Delegate {
        void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text);
        void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String serviceType);
        void shareViewDidRequestToClose(PapyrusShareView shareView);
    }

    protected ViewGroup mContentView;
    protected Delegate mDelegate;

    /**
     * Buttons and circles share one fixed order, which also matches the image names in applyTheme.
     */
    private ArrayList<UIButton> mButtons;
    private ArrayList<UIView> mCircles;

    private String mText;
    protected String mTheme;

    //====================================================================================================
    // region Init/Free
    //====================================================================================================

    public static PapyrusShareView loadFromXmlWithText(String text) {
        // Assumes the layout's root view is a PapyrusShareView; the text is kept for the delegate
        // calls.
        PapyrusShareView shareView = (PapyrusShareView) BaseKit.loadFromXml("bookview_shareview");
        shareView.setText(text);
        return shareView;
    }

    public PapyrusShareView(Context context) {
        super(context);
    }

    public PapyrusShareView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public PapyrusShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With no XML attributes, placeholder views fill the content view and the seven-slot lists
        // so applyTheme has objects to work on.
        if (attrs==null) {
            mContentView = new UIView(getContext());
            mButtons = NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 7);
            mCircles = NSArray.getArrayWithObjectForCount(new UIView(getContext()), 7);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Views are found by tag, so the layout must carry every tag below or the matching list
        // entry is null.
        mContentView = (ViewGroup) findViewWithTag("contentView");

        mButtons = new ArrayList<>();
        mButtons.add(findViewWithTag("facebookButton", UIButton.class));
        mButtons.add(findViewWithTag("twitterButton", UIButton.class));
        mButtons.add(findViewWithTag("kakaoTalkButton", UIButton.class));
        mButtons.add(findViewWithTag("kakaoStoryButton", UIButton.class));
        mButtons.add(findViewWithTag("instagramButton", UIButton.class));
        mButtons.add(findViewWithTag("emailButton", UIButton.class));
        mButtons.add(findViewWithTag("copyButton", UIButton.class));

        mCircles = new ArrayList<>();
        mCircles.add(findViewWithTag("facebookCircle", UIView.class));
        mCircles.add(findViewWithTag("twitterCircle", UIView.class));
        mCircles.add(findViewWithTag("kakaoTalkCircle", UIView.class));
        mCircles.add(findViewWithTag("kakaoStoryCircle", UIView.class));
        mCircles.add(findViewWithTag("instagramCircle", UIView.class));
        mCircles.add(findViewWithTag("emailCircle", UIView.class));
        mCircles.add(findViewWithTag("copyCircle", UIView.class));

        // 2: touch up inside
        mButtons.get(0).addTargetWithAction(this, "facebookButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(1).addTargetWithAction(this, "twitterButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(2).addTargetWithAction(this, "kakaoTalkButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(3).addTargetWithAction(this, "kakaoStoryButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(4).addTargetWithAction(this, "instagramButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(5).addTargetWithAction(this, "emailButtonPressed", UIControl.EventTouchUpInside);
        mButtons.get(6).addTargetWithAction(this, "copyButtonPressed", UIControl.EventTouchUpInside);
    }
// endregion

    //====================================================================================================
    // region Public Methods
    //====================================================================================================

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setTheme(String theme) {
        // Calls applyTheme right away, so the content view and button lists must already exist.
        mTheme = theme;
        applyTheme(theme);
    }

    protected void applyTheme(String theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        int menuColor = themeData.getMenuColorForTheme(0, theme);
        // Menu colour 0 of the theme, with an alpha component of 50, becomes the panel background.
        mContentView.setBackgroundColor(UIColor.getColorWithAlphaComponent(menuColor, 50));

        String[] imageNames = new String[] { "facebook", "twitter", "kakaotalk",
                "kakaostory", "instagram", "mail", "copy" };

        // indexOf picks each button's image name by its position, so the first button gets the
        // first image name and so on.
        for (UIButton button : mButtons) {
            String imageName = String.format("bookview_share_btn_%s.png",
                    imageNames[mButtons.indexOf(button)]);
            // 0: normal state
            button.setImage(themeData.getImageNamed(imageName, theme, "BookView"), UIControl.StateNormal);
        }

        for (UIView circle : mCircles) {
            int color = themeData.getMenuColorForTheme(1, theme);
            circle.setBackgroundColor(color);
            // A radius of half the current width makes a square circle view round; it uses the
            // bounds at the time the theme is applied.
            circle.setCornerRadius(circle.getBounds().width / 2);
        }
    }
// endregion

    //====================================================================================================
    // region Internal Methods
    //====================================================================================================

    public void facebookButtonPressed(View sender) {
        // Each share handler passes the stored text and a fixed service name; the delegate must be
        // set before any press.
        mDelegate.shareViewDidRequestToShareText(this, mText, "Facebook");
    }

    public void twitterButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Twitter");
    }

    public void kakaoTalkButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoTalk");
    }

    public void kakaoStoryButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoStory");
    }

    public void instagramButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Instagram");
    }

    public void emailButtonPressed(View sender) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Mail");
    }

    public void copyButtonPressed(View sender) {
        // The copy button is the only one that asks the delegate to copy rather than share.
        mDelegate.shareViewDidRequestToCopyText(this, mText);
    }
// endregion
}
