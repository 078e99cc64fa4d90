/*
 * A store cell view that belongs to a BannerObjectView. It adds the owner's template variables and
 * environment on top of its own, plus per-unit values for a real display unit. Actions aimed at
 * the owner are sent to the owner instead of the normal dispatch.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class BannerBaseView extends StoreBaseView {

    /**
     * Holds the owner with its BannerObjectView type so getOwner can return that narrower type.
     * setOwner must run before getTemplateVariables, getEnvironment or didFireAction, all of which
     * use mOwner without a null check.
     */
    private BannerObjectView mOwner;

    public BannerBaseView(Context context) { super(context); }
    public BannerBaseView(Context context, Rect frame) { super(context, frame); }
    public BannerBaseView(Context context, AttributeSet attrs) { super(context, attrs); }
    public BannerBaseView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }


    @Override
    public BannerObjectView getOwner() {
        return mOwner;
    }

    public void setOwner(BannerObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        DisplayUnit displayUnit = this.getDisplayUnit();

        // Values are merged in layers: base values, then owner-wide values, then per-unit values.
        // Because putAll overwrites, a key set by both the base and the owner takes the owner's
        // value.
        variables.putAll(mOwner.getTemplateVariables());

        // Per-unit values are skipped when there is no unit or when the unit is the shared
        // transient one.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        }

        return variables;
    }

    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        DisplayUnit displayUnit = this.getDisplayUnit();

        // Merged in the same layered order as the template variables, so the owner's keys override
        // the base environment.
        env.putAll(mOwner.getEnvironment());

        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            env.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        }

        return env;
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        // Only target "owner" with the owner property missing or set to "self" goes to
        // mOwner.performAction. Any other owner value, or any other target, falls back to the
        // superclass.
        String targetProperty = params.valueForProperty("target");

        if (targetProperty != null && targetProperty.equals("owner")) {
            String ownerProperty = params.valueForProperty("owner");

            if (ownerProperty == null || ownerProperty.equals("self")) {
                mOwner.performAction(action, params);
            }
            else {
                super.didFireAction(action, actionDispatcher, params);
            }
        }
        else {
            super.didFireAction(action, actionDispatcher, params);
        }
    }

}
