/*
 * Wraps a UITextView that fills the block and resizes with it. Text, font and colour accessors
 * forward to that view, and the block reports the view's fitted height as its own. The block is
 * the text view's delegate and relays begin, end and change events to its own Delegate.
 * setDelegate stores that Delegate through the base class, and getDelegate casts it back.
 * First-responder requests go straight to the text view.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UITextView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusEditorTextBlock extends PapyrusEditorBlock implements UITextView.Delegate {
  public interface Delegate extends PapyrusEditorBlock.Delegate {
    void textBlockDidBeginEditing(PapyrusEditorTextBlock block);
    void textBlockDidEndEditing(PapyrusEditorTextBlock block);
    void textBlockDidInputReturnKeyWithText(PapyrusEditorTextBlock block, String text);
    void textBlockDidChange(PapyrusEditorTextBlock block);
  }

  /**
   * Created in initSubviews. Every accessor below dereferences it, so calling one before the
   * subviews exist hits a null field.
   */
  protected UITextView mTextView;

  public void setDelegate(PapyrusEditorTextBlock.Delegate delegate) {
    super.setDelegate(delegate);
  }

  @Override
  public Delegate getDelegate() {
    // The cast holds for delegates set through the setter above. A delegate of another type set
    // through the base class's own setter makes it throw ClassCastException.
    return (Delegate) super.getDelegate();
  }

  public static Size getSizeWithText(String text, Size maxSize, UIFont font) {
    // Measured with a line-spacing factor of 1.0 and word wrapping against maxSize. The editor
    // view passes its own bounds size here.
    return NSString.getBoundingSize(text, maxSize, font, 1.0f, NSParagraphStyle.NSLineBreakMode.WordWrapping);
  }

  public PapyrusEditorTextBlock(Context context, Rect frame) {
    super(context, frame);
  }

  @Override
  public void initAttributes() {
    super.initAttributes();
  }

  @Override
  public void initSubviews() {
    super.initSubviews();
    // Sized to the block's bounds at creation. The flexible mask keeps it filling the block when
    // the editor later changes the block's frame.
    mTextView = new UITextView(getContext(), getBounds());
    // flexible width | flexible height
    mTextView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    mTextView.setBackgroundColor(0);
    mTextView.setTextAlignment(NSText.NSTextAlignment.Left);
    mTextView.setDelegate(this);
    addView(mTextView);
  }

  public void setText(String text) {
    mTextView.setText(text);
  }

  public String getText() {
    return mTextView.getText().toString();
  }

  public void setFont(UIFont font) {
    mTextView.setFont(font);
  }

  public UIFont getFont() {
    return mTextView.getFont();
  }

  public void setTextColor(int color) {
    mTextView.setTextColor(color);
  }

  public int getTextColor() {
    return mTextView.getTextColor();
  }

  @Override
  public float getHeightThatFits() {
    // Only the height of the fitted size is used, because the editor view sets every block's width
    // to its own width during layout.
    return mTextView.getSizeThatFits().height;
  }

  @Override
  public boolean becomeFirstResponder() {
    return mTextView.becomeFirstResponder();
  }

  @Override
  public boolean resignFirstResponder() {
    return mTextView.resignFirstResponder();
  }

  @Override
  public void textViewDidBeginEditing(UITextView textView) {
    getDelegate().textBlockDidBeginEditing(PapyrusEditorTextBlock.this);
  }

  @Override
  public void textViewDidEndEditing(UITextView textView) {
    getDelegate().textBlockDidEndEditing(PapyrusEditorTextBlock.this);
  }

  @Override
  public boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String replacementString) {
    // Every edit is accepted, so the text view never rejects a replacement.
    return true;
  }

  @Override
  public void textViewDidChange(UITextView textView) {
    getDelegate().textBlockDidChange(PapyrusEditorTextBlock.this);
  }

}
