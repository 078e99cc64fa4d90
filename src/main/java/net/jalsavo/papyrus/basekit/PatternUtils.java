package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternUtils {

    /**
     * Every match of the pattern in the string, in order; each result keeps its groups and
     * offsets after later matches are found.
     */
    public static ArrayList<MatchResult> getMatchesInString(Pattern pattern, String string) {
        ArrayList<MatchResult> matches = new ArrayList<MatchResult>();
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            matches.add(matcher.toMatchResult());
        }
        return matches;
    }
}
