/*
 * A card-level store view that hands template variables, environment values and selected actions
 * on to its owning CardObjectView. The owner must be set through setOwner before these methods are
 * used, since each one reads mOwner. For a real display unit, the owner's per-unit values are
 * added after its general ones.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class CardBaseView extends StoreBaseView {

    private CardObjectView mOwner;

    public CardBaseView(Context context) {
        super(context);
    }

    public CardBaseView(Context context, Rect rect) {
        super(context, rect);
    }

    public CardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public void setOwner(CardObjectView owner) {
        // Passes the owner to the base class as well, and keeps it here under its card-specific
        // type for the calls below.
        super.setOwner(owner);
        mOwner = owner;
    }

    public CardObjectView getOwner() {
        return mOwner;
    }

    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> variables = super.getTemplateVariables();
        DisplayUnit unit = getDisplayUnit();
        // Later putAll calls overwrite matching keys, so per-unit values win over the owner's
        // general values, which win over the base view's own.
        variables.putAll(mOwner.getTemplateVariables());
        // The transient placeholder unit gets no per-unit values; the same rule applies to the
        // environment below.
        if (unit != null && unit != DisplayUnit.getTransient()) {
            variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(unit));
        }
        return variables;
    }

    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        DisplayUnit unit = getDisplayUnit();
        environment.putAll(mOwner.getEnvironment());
        if (unit != null && unit != DisplayUnit.getTransient()) {
            environment.putAll(mOwner.getEnvironmentForDisplayUnit(unit));
        }
        return environment;
    }

    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams actionParams) {
        String targetValue = actionParams.valueForProperty("target");
        // Only an action with target owner and an owner of self, or no owner at all, goes to the
        // card's owner. Any other owner name or target takes the default dispatch path.
        if (targetValue != null && targetValue.equals("owner")) {
            String ownerValue = actionParams.valueForProperty("owner");
            if (ownerValue == null || ownerValue.equals("self")) {
                mOwner.performAction(action, actionParams);
            } else {
                super.didFireAction(action, dispatcher, actionParams);
            }
        } else {
            super.didFireAction(action, dispatcher, actionParams);
        }
    }
}
