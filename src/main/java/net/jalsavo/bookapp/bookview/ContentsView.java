/*
 * Customizes the library contents panel. After the superclass inflates its layout, the subviews
 * are looked up by tag into inherited fields, and the contents table is wired back to this view.
 * The constructors pass their arguments straight through.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UITableView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class ContentsView extends PapyrusContentsView
{
  public ContentsView(Context context)
  {
    super(context);
  }

  public ContentsView(Context context, Rect bounds)
  {
    super(context, bounds);
  }

  public ContentsView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public ContentsView(Context context, AttributeSet attributeSet, int defStyle)
  {
    super(context, attributeSet, defStyle);
  }

  @Override
  protected void onInflateView()
  {
    super.onInflateView();

    // Each tag must match one in the inflated layout. A missing contentsTable tag leaves a null,
    // and the two calls below then throw on it.
    mContentView = (UIView) this.findViewWithTag("contentView");
    mTitleBar = (UIView) this.findViewWithTag("titleBar");
    mTitleLabel = (UILabel) this.findViewWithTag("titleLabel");
    mCloseButton = (UIButton) this.findViewWithTag("closeButton");
    mContentsTable = (UITableView) this.findViewWithTag("contentsTable");

    mContentsTable.setDelegate(this);
    mContentsTable.setDataSource(this);
  }
}
