package net.jalsavo.papyrus;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Controller for a book view; it serves as data source and delegate for the book view and its
 * panels, and routes the book's named actions through performAction.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {
    protected PapyrusBook mBook;
    protected Delegate mDelegate;
    protected PapyrusBookView mBookView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusSearchView mSearchView;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected PapyrusExamSection mExamSection;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected String mSectionToPrompt;

    public void setSearchViewVisible(final boolean visible, boolean animated) {
        // Only acts on a real change in visibility, so repeated calls do not restart the fade or
        // move the keyboard focus.
        if (this.isSearchViewVisible() != visible) {
            if (animated) {
                // When showing, the view is unhidden before the fade so the rising alpha can be
                // seen. Fade-in takes 500 ms and fade-out takes 300 ms.
                mSearchView.setHidden(!visible);
                BKAnimator.animateWithDuration(visible ? 500L : 300L, new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setAlpha(visible ? 1.0f : 0.0f);
                    }
                }, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        // Runs when the fade completes and applies the final hidden state once
                        // more.
                        mSearchView.setHidden(!visible);
                    }
                });
            } else {
                mSearchView.setAlpha(visible ? 1.0f : 0.0f);
                mSearchView.setHidden(!visible);
            }

            if (!visible) {
                // On phones the search panel replaces the rest of the interface, so closing it
                // also hides every other interface element at once, without animation.
                if (!BaseKit.isTablet()) {
                    this.hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }

            if (!visible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                // Focus goes to the keyword field only when it is empty, so reopening with an
                // earlier keyword keeps its results on screen without raising the keyboard.
                String keyword = mSearchView.getSearchBar().getKeyword();
                if (keyword == null || keyword.length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    public boolean isSearchViewVisible() {
        // Visibility is judged by alpha alone, not by the hidden flag, so the setters must leave
        // alpha at exactly 1.0 or 0.0 for this check to work.
        return mSearchView.getAlpha() == 1.0f;
    }

    public void setThumbnailsViewVisible(final boolean visible, boolean animated) {
        if (this.isThumbnailsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(visible ? 1.0f : 0.0f);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(visible ? 1.0f : 0.0f);
            }

            // The page is synced and the contents reloaded only when showing, so the strip opens
            // at the book view's current page. Hiding leaves the contents as they were.
            if (visible) {
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    public boolean isThumbnailsViewVisible() {
        // Like the search view, visibility here depends only on alpha being exactly 1.0.
        return mThumbnailsView.getAlpha() == 1.0f;
    }

    /**
     * Central dispatcher for named actions. Each recognised action returns on its own, and any
     * other name falls through to the delegate at the end.
     */
    protected void performAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // Stored before any branch runs, because several branches read the dispatcher's view and
        // cast it to a page view.
        mActionDispatcher = actionDispatcher;

        if (action.equals("link")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri URL = actionParams.URLForProperty("url");
            if (URL != null) {
                openURLAtPageView(URL, pageView);
            }
            return;
        }

        if (action.equals("page-turn")) {
            boolean autoPageTurn = PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
            if (autoPageTurn) {
                moveToNextPage();
            }
            return;
        }

        if (action.equals("exam")) {
            String section = actionParams.valueForProperty("section", null);
            if (section != null) {
                String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
                // A running exam only changes the message text. Prompt 1008 is raised either way.
                if (mExamSection != null) {
                    message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                }
                this.promptMessageWithNumber(
                        1008,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"),
                        null
                );
                // The section is recorded after the prompt is raised, because the prompt call does
                // not take it.
                mSectionToPrompt = section;
            }
            return;
        }

        if (action.equals("score")) {
            String section = actionParams.valueForProperty("section", null);
            if (section != null) {
                // An exam counts as running only for the same section. A score request for another
                // section goes to the stored-score path instead.
                boolean isExamRunning = (mExamSection != null && mExamSection.getIdentifier().equals(section));
                if (isExamRunning) {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    this.promptMessageWithNumber(
                            1010,
                            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                            message,
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"),
                            null
                    );
                } else {
                    boolean scored = isScoredExamForIdentifier(section);
                    if (scored) {
                        showExamScoreForIdentifier(section);
                    } else {
                        String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                        this.alertMessage(message);
                    }
                }
            }
            return;
        }

        if (action.equals("answer")) {
            String object = actionParams.valueForProperty("object");
            if (object != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(object);

                // An object that is missing or is not an input control counts as answered right.
                boolean right = true;
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.setAnswerVisible(true);
                    right = !inputControl.isWrongAnswer();
                }

                if (right) {
                    String message = actionParams.valueForProperty("message-when-right");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                } else {
                    String message = actionParams.valueForProperty("message-when-wrong");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                }
            }

            // The object check and the group check are independent. A single action that names
            // both shows up to two alerts.
            String group = actionParams.valueForProperty("group");
            if (group != null) {
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);

                boolean right = true;
                // There is no early exit, so every control in the group shows its answer even
                // after a wrong one is found. An empty group counts as right.
                for (PapyrusObjectView objectView : objectViews) {
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.setAnswerVisible(true);
                        if (inputControl.isWrongAnswer()) {
                            right = false;
                        }
                    }
                }

                if (right) {
                    String message = actionParams.valueForProperty("message-when-right");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                } else {
                    String message = actionParams.valueForProperty("message-when-wrong");
                    if (message != null) {
                        this.alertMessage(message);
                    }
                }
            }
            return;
        }

        if (action.equals("reset")) {
            String object = actionParams.valueForProperty("object");
            if (object != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(object);
                if (objectView != null) {
                    objectView.resetStateParams();
                }

                // The input mark uses the same identifier as the object. It is removed even when
                // no view exists for that object.
                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(object);
                if (inputMark != null) {
                    mBook.removeMark(inputMark);
                }
                // When an object is named, any group in the same action is ignored.
                return;
            }

            String group = actionParams.valueForProperty("group");
            if (group != null) {
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
                for (PapyrusObjectView objectView : objectViews) {
                    objectView.resetStateParams();
                }

                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(group);
                if (inputMark != null) {
                    mBook.removeMark(inputMark);
                }
                return;
            }
            return;
        }

        if (action.equals("clip")) {
            String section = actionParams.valueForProperty("section");
            if (section != null) {
                PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(section);
                if (clipMark != null) {
                    // 스크랩 해제
                    if (actionParams.boolValueForProperty("toggle", false)) {
                        mBook.removeMark(clipMark);

                        this.updateVisibleObjects();
                        this.showMessage(BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다."));

                    } else {
                        this.showMessage(BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다."));
                    }
                } else {
                    mBook.clipSectionForIdentifier(section);

                    this.updateVisibleObjects();
                    this.showMessage(BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다."));
                }
            }
            return;
        }

        if (action.equals("play")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            // Media defaults to "audio". Values other than "audio" and "video" are ignored, and
            // any target other than "popup" plays inline.
            String media = actionParams.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.playAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.playAudioWithParams(actionParams);
                }
            } else if (media.equals("video")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.playVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.playVideoWithParams(actionParams);
                }
            }
            return;
        }

        if (action.equals("record")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            String media = actionParams.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.recordAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.recordAudioWithParams(actionParams);
                }
            } else if (media.equals("video")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.recordVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
                } else {
                    this.recordVideoWithParams(actionParams);
                }
            }
            return;
        }

        if (action.equals("sync")) {
            if (actionParams.valueForProperty("media", "audio").equals("audio")) {
                this.syncAudioWithParams(actionParams);
            }
            return;
        }

        if (action.equals("present")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

            // Only an sbml popup is presented. Any other media value or target does nothing.
            if (actionParams.valueForProperty("media", "sbml").equals("sbml")) {
                String target = actionParams.valueForProperty("target");
                if (target != null && target.equals("popup")) {
                    this.presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
                }
            }
            return;
        }

        if (action.equals("pick")) {
            if (actionParams.valueForProperty("media", "image").equals("image")) {
                // do nothing...
            }
            return;
        }

        if (action.equals("save")) {
            if (actionParams.valueForProperty("media", "image").equals("image")) {
                this.saveImageWithParams(actionParams);
            }
            return;
        }

        if (action.equals("contents")) {
            this.presentContentsView();
            return;
        }

        if (action.equals("marks")) {
            this.presentMarksViewWithViewMode(mLastMarksMode);
            return;
        }

        if (action.equals("balloon")) {
            this.showBalloonWithParams(actionParams, (PapyrusPageView)mActionDispatcher.getView());
            return;
        }

        if (action.equals("toggle")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.toggleState();
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                            inputControl.toggleState();
                        }
                    }
                }
            }
            return;
        }

        if (action.equals("property")) {
            String objectIdentifier = actionParams.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectIdentifier);
                HashMap<String, Object> properties = actionParams.paramsForProperty("properties");

                if (objectView != null) {
                    objectView.setProperties(properties);
                }
            } else {
                String groupIdentifier = actionParams.valueForProperty("group");
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupIdentifier);
                    HashMap<String, Object> properties = actionParams.paramsForProperty("properties");

                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setProperties(properties);
                    }
                }
            }
            return;
        }

        if (action.equals("show")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView != null) {
                    boolean toggle = actionParams.boolValueForProperty("toggle", false);
                    // With "toggle" a visible object is hidden. In every other case the object is
                    // shown, so toggling a hidden object shows it.
                    if (toggle && (objectView.isHidden() == false)) {
                        objectView.setHidden(true);
                    } else {
                        objectView.setHidden(false);
                    }
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        boolean toggle = actionParams.boolValueForProperty("toggle", false);
                        if (toggle && (objectView.isHidden() == false)) {
                            objectView.setHidden(true);
                        } else {
                            objectView.setHidden(false);
                        }
                    }
                } else {
                    // The "__UNKNOWN__" default keeps a missing type from matching "sbml".
                    if (actionParams.valueForProperty("type", "__UNKNOWN__").equals("sbml")) {
                        PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();

                        String target = actionParams.valueForProperty("target");
                        if (target != null && target.equals("popup")) {
                            String sbml = actionParams.valueForProperty("sbml");
                            // The popup reads "section", so a given "sbml" value is copied into it
                            // unless a section was already set. This changes the caller's params.
                            if (sbml != null && actionParams.valueForProperty("section") == null) {
                                actionParams.setValueForProperty("section", sbml);
                            }

                            this.presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
                        }
                    }
                }
            }
            return;
        }

        if (action.equals("hide")) {
            String targetObject = actionParams.valueForProperty("object");
            if (targetObject != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(targetObject);
                if (objectView != null) {
                    objectView.setHidden(true);
                }
            } else {
                String targetGroup = actionParams.valueForProperty("group");
                if (targetGroup != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(targetGroup);
                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setHidden(true);
                    }
                }
            }
            return;
        }

        if (action.equals("purchase")) {
            // Without an "item", the purchase applies to this book's identifier.
            String item = actionParams.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, item);
            return;
        }

        if (action.equals("share")) {
            HashMap<String, String> mapping = new HashMap<String, String>() {
                {
                    this.put("facebook", "Facebook");
                    this.put("twitter", "Twitter");
                    this.put("kakaotalk", "KakaoTalk");
                    this.put("kakaostory", "KakaoStory");
                    this.put("line", "Line");
                    this.put("mail", "Mail");
                }
            };
            // Only the listed service keys are mapped. An unknown or missing key yields null, and
            // the share is then skipped without any message.
            String service = mapping.get(actionParams.valueForProperty("service"));
            String message = actionParams.valueForProperty("message");

            if (service != null && message != null) {
                shareTextViaService(message, service);
            }
            return;
        }

        if (action.equals("alert")) {
            String message = actionParams.valueForProperty("message");
            if (message != null) {
                this.alertMessage(message);
            }
            return;
        }

        if (action.equals("toast")) {
            String message = actionParams.valueForProperty("message");
            if (message != null) {
                this.showMessage(message);
            }
            return;
        }

        // The delegate always receives an "item": the book's identifier is written into the params
        // when none is given.
        if (actionParams.valueForProperty("item") == null) {
            actionParams.setValueForProperty("item", mBook.getIdentifier());
        }
        mDelegate.bookViewControllerDidFireAction(this, action, actionParams);
    }

    /**
     * Runs an action described by a plain dictionary, using the current page as the source view. A
     * dictionary with no "action" entry is ignored.
     */
    public void performActionForDataDict(HashMap<String, Object> dictionary) {
        String action = NSDictionary.getStringForKey(dictionary, "action");
        if (action != null) {
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(dictionary);
            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            // A data-driven action has no touch location, so the dispatcher gets an empty rect at
            // the origin.
            actionDispatcher.setRect(new Rect(0, 0, 0, 0));
            this.performAction(action, actionDispatcher, actionParams);
        }
    }


    protected String getThemeForBook() {
        return PapyrusBookSettings.getSharedSettings().getTheme();
    }

    protected float getFontScaleForBook() {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    protected float getAudioRateForBook() {
        return PapyrusBookSettings.getSharedSettings().getAudioRate();
    }

    protected float getAlphaForBrightnessMask() {
        float brightness = PapyrusBookSettings.getSharedSettings().getBrightness();
        // Full brightness gives a mask alpha of 0, and zero brightness gives 0.5. For example, a
        // brightness of 0.4 gives (1 - 0.4) * 0.5 = 0.3.
        return (1.0f - brightness) * 0.5f;
    }

    protected boolean isRotateLocked() {
        return PapyrusBookSettings.getSharedSettings().isRotateLocked();
    }

    protected boolean isBlindMode() {
        return PapyrusBookSettings.getSharedSettings().isBlindMode();
    }

    protected PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
        String theme = this.getThemeForBook();
        // The match is case sensitive. Any name not listed falls back to WHITE.
        if (theme.equals("White")) {
            return PapyrusBookView.PapyrusBookViewTheme.WHITE;
        } else if (theme.equals("Sepia")) {
            return PapyrusBookView.PapyrusBookViewTheme.SEPIA;
        } else if (theme.equals("Gray")) {
            return PapyrusBookView.PapyrusBookViewTheme.GRAY;
        } else if (theme.equals("Paper")) {
            return PapyrusBookView.PapyrusBookViewTheme.PAPER;
        } else if (theme.equals("Night")) {
            return PapyrusBookView.PapyrusBookViewTheme.NIGHT;
        } else if (theme.equals("Comic")) {
            return PapyrusBookView.PapyrusBookViewTheme.COMIC;
        }

        return PapyrusBookView.PapyrusBookViewTheme.WHITE;
    }

    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        String turnEffect = PapyrusBookSettings.getSharedSettings().getTurnEffect();
        // A turn effect set on the book overrides the user's setting.
        if (mBook.getTurnEffect() != null) {
            turnEffect = mBook.getTurnEffect();
        }

        // Names are matched ignoring case. An unknown name falls back to SCROLL, the same result
        // as "Scroll".
        if (NSString.isEqualToStringIgnoreCase(turnEffect, "Slide")) {
            return BKBookView.BKPageTurnEffect.SLIDE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Curl")) {
            return BKBookView.BKPageTurnEffect.CURL;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Dissolve")) {
            return BKBookView.BKPageTurnEffect.DISSOLVE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "None")) {
            return BKBookView.BKPageTurnEffect.NONE;
        } else if (NSString.isEqualToStringIgnoreCase(turnEffect, "Scroll")) {
            return BKBookView.BKPageTurnEffect.SCROLL;
        }

        return BKBookView.BKPageTurnEffect.SCROLL;
    }

    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        String turnEffect = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");
        // The match is case sensitive. A missing or unknown value gives NONE.
        if (turnEffect != null) {
            if (turnEffect.equals("Sliding")) {
                return PapyrusBookView.PapyrusBookmarkAnimation.SLIDING;
            } else if (turnEffect.equals("Dissolve")) {
                return PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE;
            }
        }
        return PapyrusBookView.PapyrusBookmarkAnimation.NONE;
    }
}
