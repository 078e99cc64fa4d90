/*
 * Store view hosted by a PanesObjectView owner that merges the owner's context into its own.
 * Template variables and the environment are built in layers: the parent's values, then the
 * owner's general values, then the owner's values for this view's display unit. Each layer's
 * putAll overwrites earlier keys, so if the parent gives "title"="A" and the owner gives
 * "title"="B", the result holds "B". Actions targeted at the owner go straight to it unless
 * another owner is named.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

//-----------------------------------------------------------------------------------------------------------------
// PanesBaseView
//-----------------------------------------------------------------------------------------------------------------
public class PanesBaseView extends StoreBaseView {
    /**
     * Kept next to the parent's owner so getOwner can return the narrower type; setOwner must run
     * before template variables, environment or owner-targeted actions are used, since they
     * dereference it.
     */
    private PanesObjectView mOwner;

    public PanesBaseView(Context context) {
        super(context);
    }

    public PanesBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOwner(PanesObjectView owner) {
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public PanesObjectView getOwner() {
        return mOwner;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> varDict = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();

        varDict.putAll(mOwner.getTemplateVariables());
        // The display-unit layer is skipped when there is no display unit or only the transient
        // one, leaving just the owner's general values on top.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            varDict.putAll(mOwner.getTemplateVariablesForDisplayUnit(displayUnit));
        }
        return varDict;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> env = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();

        env.putAll(mOwner.getEnvironment());
        // Same layering and transient check as for template variables.
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            env.putAll(mOwner.getEnvironmentForDisplayUnit(displayUnit));
        }
        return env;
    }

    @Override
    protected void didFireAction(String actionId, PapyrusActionDispatcher caller, PapyrusActionParams actionParams) {
        String target = actionParams.valueForProperty("target");
        // When the "owner" param names some other owner, the parent dispatch resolves it again;
        // when it is absent or "self", this view's owner performs the action directly.
        if (target != null && target.equals("owner")) {
            String owner = actionParams.valueForProperty("owner");
            if (owner != null && !owner.equals("self")) {
                // 최초의 소스 뷰가 아닌 owner parameter가 명시적으로 주어진 경우 재차 해석을 해야 함
                super.didFireAction(actionId, caller, actionParams);
            }
            else {
                // 소스 뷰가 owner인 경우 여기서 처리
                mOwner.performAction(actionId, actionParams);
            }
        }
        else {
            // Actions without target "owner" go through normal dispatch.
            super.didFireAction(actionId, caller, actionParams);
        }
    }
}
