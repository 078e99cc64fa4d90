/*
 * Sub-view controller holding a PapyrusSbmlView field; construction and release pass straight to
 * SubViewController.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusSbmlView;

public class SbmlPageViewBaseController extends SubViewController
{
    protected PapyrusSbmlView mSbmlView;

    public SbmlPageViewBaseController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    public void release()
    {
        super.release();
    }

}
