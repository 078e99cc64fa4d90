/*
 * A mark that stores one question, its points, a right-answer flag and a map of state parameter
 * maps keyed by control identifier. PapyrusInputControl.updateStatus reads an entry back by its
 * own identifier. setStatesDict replaces the whole map, and getStatesDict returns a copy of the
 * outer map, so callers cannot add or remove entries in it. The inner state maps are not copied
 * and are shared.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class PapyrusInputMark extends PapyrusMark {
	private HashMap<String,Object> mStatesDict = new HashMap<>();
    private String mQuestion;
    private int mPoints;
    private boolean mRightAnswer;

    public PapyrusInputMark(String type) {
        super(type);
    }

	public void setStatesDict(HashMap<String,Object> dict) {
		// Clears first so keys missing from the new dict do not survive. The entries are copied
		// in, so later changes to the argument map do not reach this mark.
		mStatesDict.clear();
        mStatesDict.putAll(dict);
    }
    public HashMap<String,Object> getStatesDict() {
        return new HashMap<String,Object>(mStatesDict);
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }
    public String getQuestion() {
        return mQuestion;
    }

    public void setPoints(int points) {
        mPoints = points;
    }
    public int getPoints() {
        return mPoints;
    }

    public void setRightAnswer(boolean rightAnswer) {
        mRightAnswer = rightAnswer;
    }
    public boolean isRightAnswer() {
        return mRightAnswer;
    }

	public void setStateParamsForIdentifier(HashMap<String,Object> state, String identifier) {
        // Replaces any state already stored under the same identifier.
        mStatesDict.put(identifier, state);
	}

	public HashMap<String,Object> getStateParamsForIdentifier(String identifier) {
        return NSDictionary.getDictionaryForKey(mStatesDict,identifier);
	}
}
