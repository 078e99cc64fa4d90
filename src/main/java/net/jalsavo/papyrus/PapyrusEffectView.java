/*
 * Hosts an effect player behind the PapyrusEffectViewImpl interface, currently a Lottie view added
 * as a full-size subview, and forwards playback calls to it. setObject builds the player, applies
 * autoplay and repeats, and resolves the effect URL from "url" or a named resource. It loads at
 * once only when lazy-loading is off. Otherwise loading waits for activation. Deactivation unloads
 * the effect, and suspend/resume pause the effect and, if it should play on resume, restart it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusEffectView extends PapyrusObjectView {
  public interface PapyrusEffectViewImpl {
    void loadWithURL(Uri url);
    void unload();
    void play();
    void pause();
    void stop();
    boolean isPlaying();
    boolean isPaused();
    boolean isStopped();
    Uri getURL();
    void setRepeats(boolean flag);
    boolean repeats();
  }

  private Uri mURL;
  private boolean mAutoplay;
  private boolean mLoadsImmediately;
  /**
   * Must exist before setRepeats, repeats or any playback call, because each dereferences it.
   */
  protected PapyrusEffectViewImpl mImpl;
  protected boolean mShouldPlayWhenResume;

  public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
    return new Size(0.0f, 0.0f);
  }

  public PapyrusEffectView(Context context, Rect frame) {
    super(context, frame);
  }

  @Override
  public void initAttributes() {
    super.initAttributes();
    setBackgroundColor(0);
    setUserInteractionEnabled(false);
  }

  @Override
  public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
    super.setObject(object, helper);

    // Built before setRepeats runs, since that call forwards to the implementation.
    mImpl = loadImplForObject(object, helper);
    setAutoplay(boolValueForProperty("autoplay", true));
    setRepeats(boolValueForProperty("repeats", true));

    // An explicit "url" wins. Otherwise a "filename" is resolved under "Effects", and with neither
    // the URL stays null and nothing loads.
    Uri url = URLForProperty("url");
    if (url == null) {
      String name = valueForProperty("filename", null);
      if (name != null) {
        url = getResourceURLWithName(name, "Effects");
      }
    }

    mURL = url;
    mLoadsImmediately = !boolValueForProperty("lazy-loading", true);

    // Sound
    prepareSoundForProperty("sound");

    // With lazy-loading on, which is the default, loading waits for didActivate instead.
    if (mLoadsImmediately && mURL != null) {
      loadEffectForURL(mURL);
    }
  }

  public void setURL(Uri url) {
    mURL = url;
    // Changing the URL reloads at once unless the view is destroyed. With autoplay on, this also
    // starts playback.
    if (!destroyed() && mURL !=null) {
      loadEffectForURL(mURL);
    }
  }

  public Uri getURL() {
    return mURL;
  }

  public void setAutoplay(boolean autoplay) {
    mAutoplay = autoplay;
  }

  public boolean isAutoplay() {
    return mAutoplay;
  }

  public void setRepeats(boolean flag) {
    mImpl.setRepeats(flag);
  }

  public boolean repeats() {
    return mImpl.repeats();
  }

  @Override
  protected void didActivate() {
    super.didActivate();
    if (!mLoadsImmediately && mURL != null) {
      loadEffectForURL(mURL);
    }
  }

  @Override
  protected void didDeactivate() {
    super.didDeactivate();
    unloadEffect();
  }

  @Override
  protected void didSuspend() {
    super.didSuspend();
    // Captured before pausing, because the default of shouldPlayWhenResume depends on isPlaying.
    mShouldPlayWhenResume = shouldPlayWhenResume();
    pause();
  }

  @Override
  protected void didResume() {
    super.didResume();
    if (mShouldPlayWhenResume) {
      play();
    }
  }

  public void play() {
    playSoundForProperty("sound");
    mImpl.play();
  }

  public void pause() {
    mImpl.pause();
  }

  public void stop() {
    mImpl.stop();
  }

  public boolean isPlaying() {
    return mImpl.isPlaying();
  }

  public boolean isPaused() {
    return mImpl.isPaused();
  }

  public boolean isStopped() {
    return mImpl.isStopped();
  }

  protected boolean shouldPlayWhenResume() {
    // Without a "plays-when-resume" property, the effect resumes only if it was playing when
    // suspended.
    return boolValueForProperty("plays-when-resume", isPlaying()) ? true : false;
  }

  @Override
  public void performAction(String actionName, PapyrusActionParams params) {
    if (actionName.equals("play")) {
      // With "toggle" set, a play action on a playing effect stops it. Otherwise the optional url
      // or filename is loaded first, and then playback starts.
      if (params.boolValueForProperty("toggle", false) && isPlaying()) {
        stop();
      } else {
        loadEffectWithParams(params);
        play();
      }
    } else if (actionName.equals("load")) {
      loadEffectWithParams(params);
    } else if (actionName.equals("pause")) {
      pause();
    } else if (actionName.equals("stop")) {
      stop();
    } else {
      super.performAction(actionName, params);
    }
  }

  protected void loadEffectWithParams(PapyrusActionParams params) {
    Uri url = params.URLForProperty("url");
    if (url == null) {
      String name = params.valueForProperty("filename", null);
      if (name != null) {
        url = getResourceURLWithName(name, "Effects");
      }
    }

    if (url != null) {
      setURL(url);
    }
  }

  protected PapyrusEffectViewImpl loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper) {
    String type = valueForProperty("type", "lottie");
    return type.equals("lottie") ? loadLottieViewWithHelper(helper) : loadLottieViewWithHelper(helper);
  }

  protected PapyrusEffectViewImpl loadLottieViewWithHelper(PapyrusObjectHelper helper) {
    PapyrusLottieEffectView view = new PapyrusLottieEffectView(getContext(), getBounds());
    // flexible width | flexible height
    view.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    view.setBackgroundColor(0);
    addView(view);
    return view;
  }

  protected void loadEffectForURL(Uri url) {
    mImpl.loadWithURL(url);
    // With autoplay on, play also runs once setURL's load finishes, so the "play" action can call
    // play twice.
    if (mAutoplay) {
      play();
    }
  }

  protected void unloadEffect() {
    mImpl.unload();
  }

}
