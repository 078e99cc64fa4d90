/*
 * Turns control input into answer and pairing results reported to a delegate. A non-checkbox
 * control, or a checkbox with neither "pair" nor "group", is answered on its own. A "group"
 * checkbox is judged together with its group, which is right only if no member's view reports a
 * wrong answer. "pair" checkboxes build up an open pair until enough of its members are selected,
 * then are committed. Picking a checkbox from another pair while one is open fails the open pair
 * and schedules both pairs to be deselected after a delay. Until that reset runs, further pair
 * taps only join the reset list.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;

public class PapyrusInputHandler {
    private Delegate mDelegate;

    /**
     * mCurrentPair and mObjectsToPair are set together on the first tap of a pair and cleared
     * together on commit or failure.
     */
    protected String mCurrentPair;
    protected ArrayList<PapyrusObject> mObjectsToPair;
    /**
     * Names of pairs waiting for the delayed deselect, kept in order without duplicates.
     */
    protected ArrayList<String> mPairsToReset = new ArrayList<>();

    public interface Delegate {
        ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler handler, String groupName);
        ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler handler, String pairName);
        void inputHandlerDidPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objectsToPair);

        void inputHandlerDidFailToPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objectsToPairExceptSelected);
        void inputHandlerDidAnswerForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objectsToAnswer, boolean isRightAnswer);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void handleInputForControl(PapyrusInputControl inputControl) {
        // Checkboxes are routed first because only they carry pair and group logic.
        if (inputControl instanceof PapyrusCheckBox) {
            handleInputForCheckBox((PapyrusCheckBox)inputControl);
            return;
        }

        if (mDelegate != null) {
            mDelegate.inputHandlerDidAnswerForObjects(this,
                    NSArray.getArrayWithObjects(new PapyrusObject[]{inputControl.getObject()}),
                    inputControl.isRightAnswer());
        }
    }

    private void handleInputForCheckBox(PapyrusCheckBox checkBox) {
        String pairName = checkBox.valueForProperty("pair", null);
        if (pairName != null) {
            // Example: pair "A" is open and a checkbox in pair "B" is tapped. Both pairs are
            // scheduled for reset, A's objects are reported as failed, and the open state is
            // cleared so the next tap starts fresh.
            if (mCurrentPair != null && !mCurrentPair.equals(pairName)) {
                scheduleToResetPair(mCurrentPair);
                scheduleToResetPair(pairName);

                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        resetScheduledPairs();
                    }
                });

                if (mDelegate != null) {
                    mDelegate.inputHandlerDidFailToPairForObjects(this, mObjectsToPair);
                }

                mCurrentPair = null;
                mObjectsToPair = null;
            } else if (hasScheduledPairsToReset()) {
                scheduleToResetPair(pairName);
            } else {
                // The first tap of a pair loads the pair's objects from the delegate and opens the
                // pair.
                if (mCurrentPair == null || mObjectsToPair == null) {
                    ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForPair(this, pairName);
                    mCurrentPair = pairName;
                    mObjectsToPair = objects;
                }

                // The default expected count is the pair's size. A pair of 3 with no
                // "number-of-pair" commits when all 3 are selected; with "number-of-pair" set to
                // 2, it commits on the second selection.
                int expectedCount = checkBox.intValueForProperty("number-of-pair", mObjectsToPair.size());
                if (getNumberOfPairForObjects(mObjectsToPair) == expectedCount) {
                    // Commits before notifying, so the delegate sees the views already paired,
                    // then clears the state for the next pair.
                    commitPairForObjects(mObjectsToPair);

                    if (mDelegate != null) {
                        mDelegate.inputHandlerDidPairForObjects(this, mObjectsToPair);
                    }

                    mCurrentPair = null;
                    mObjectsToPair = null;
                }
            }
        } else {
            String groupName = checkBox.valueForProperty("group", null);
            if (groupName != null) {
                ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForGroup(this, groupName);

                // Each object's view is cast to PapyrusObjectView. One wrong member makes the
                // whole group wrong.
                boolean isRightAnswer = true;
                for (PapyrusObject object : objects) {
                    PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                    if (objectView.isWrongAnswer()) {
                        isRightAnswer = false;
                    }
                }

                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, objects, isRightAnswer);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this,
                            NSArray.getArrayWithObjects(new PapyrusObject[]{checkBox.getObject()}),
                            checkBox.isRightAnswer());
                }
            }
        }
    }

    private void scheduleToResetPair(String pair) {
        if (!mPairsToReset.contains(pair)) {
            mPairsToReset.add(pair);
        }
    }
    private void resetScheduledPairs() {
        for (String pairName : mPairsToReset) {
            // Each pair's objects are fetched again from the delegate when the reset runs.
            // Clearing the list afterwards lets hasScheduledPairsToReset return false, so pairing
            // can start again.
            ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForPair(this, pairName);
            if (objects != null) {
                resetPairForObjects(objects);
            }
        }
        mPairsToReset.clear();
    }
    private boolean hasScheduledPairsToReset() {
        return mPairsToReset.size() > 0;
    }

    private int getNumberOfPairForObjects(ArrayList<PapyrusObject> objects) {
        int count = 0;
        for (PapyrusObject object : objects) {
            // Only checkbox views that are selected are counted; other views are skipped.
            if (object.getView() instanceof PapyrusCheckBox && ((PapyrusCheckBox)object.getView()).isSelected()) {
                count++;
            }
        }
        return count;
    }
    private void commitPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)object.getView()).setPaired(true);
            }
        }
    }
    private void resetPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)object.getView()).setSelected(false);
            }
        }
    }
}
