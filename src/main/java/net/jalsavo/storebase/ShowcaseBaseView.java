/*
 * Specializes StoreBaseView for views owned by a ShowcaseObjectView, keeping a typed reference to
 * that owner and layering the owner's data over its own. Template variables and environment start
 * from the superclass maps; the owner's general entries are put on top, then its per-unit entries
 * for a non-transient display unit, so later entries overwrite earlier keys. Cached views are
 * looked up in the owner first, and actions aimed at the owner go to it instead of the normal
 * dispatch.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class ShowcaseBaseView extends StoreBaseView {
    /**
     * Set only by setOwner; the overrides below dereference it directly, so setOwner must run
     * before any of them is called.
     */
    private ShowcaseObjectView mOwner;

    public ShowcaseBaseView(Context context) {
        super(context);
    }

    public ShowcaseBaseView(Context context, Rect bound) {
        super(context, bound);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOwner(ShowcaseObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public ShowcaseObjectView getOwner() {
        return mOwner;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> vars = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();

        vars.putAll(mOwner.getTemplateVariables());
        // The transient unit is matched by identity, so only that exact instance skips the
        // per-unit entries.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            vars.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        }

        return vars;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> env = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();

        env.putAll(mOwner.getEnvironment());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            env.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        }

        return env;
    }

    @Override
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Returning the owner's cached view first lets views be shared across the owner's pages;
        // the local cache is used only when the owner has none.
        PapyrusObjectView view = getOwner().getCachedViewForObject(object, helper);
        if (view != null) {
            return view;
        }
        return super.getCachedViewForObject(object, helper);
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        boolean sent = false;
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String ownerAction = params.valueForProperty("owner");
            // A missing owner property counts as self, so target=owner alone is enough; any other
            // owner value falls through to the superclass dispatch.
            if (ownerAction == null || ownerAction.equals("self")) {
                mOwner.performAction(action, params);
                sent = true;
            }
        }
        if (!sent) {
            super.didFireAction(action, dispatcher, params);
        }
    }

}
