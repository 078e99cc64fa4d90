/*
 * Stand-in for the image registry of the maker's native sbml engine (ImageRegistry natives):
 * picks the file for a base name by the "name-SAOC@D.ext" scheme that PapyrusBookMigrator
 * describes (S screen size f/p, A aspect h/w/v/x, O orientation p/l, C page sides 1/2, with 'u'
 * or '0' for universal; D density l/m/h/x/u), and gives the density's scale.
 */
package net.jalsavo.papyrus.sbml.engine;

import java.util.ArrayList;
import java.util.List;

import net.jalsavo.papyrus.sbml.ImageSpec;

final class Images {

    private static final String DENSITIES = "lmhxu";
    private static final float[] SCALES = {0.75f, 1f, 1.5f, 2f, 3f};

    final List<String> files = new ArrayList<>();

    private static String stem(String name) {
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(0, dot) : name;
    }

    /** Scale of a file's density suffix; 1 for a file without one. */
    private static float scaleOf(String file) {
        String stem = stem(file);
        int n = stem.length();
        if (n >= 2 && stem.charAt(n - 2) == '@') {
            int d = DENSITIES.indexOf(stem.charAt(n - 1));
            if (d >= 0)
                return SCALES[d];
        }
        return 1f;
    }

    ImageSpec select(String base, char[] target) {
        if (base == null)
            return null;
        synchronized (files) {
            for (String file : files) {
                if (file.equals(base))
                    return new ImageSpec(file, scaleOf(file));
            }
            String want = stem(base);
            int wantDensity = target != null && target.length > 4 ? DENSITIES.indexOf(target[4]) : 1;
            if (wantDensity < 0)
                wantDensity = 1;
            String best = null;
            int bestScore = Integer.MIN_VALUE;
            for (String file : files) {
                String stem = stem(file);
                String saoc = "uuu0";
                int density = 1;
                int n = stem.length();
                if (n >= 7 && stem.charAt(n - 2) == '@' && stem.charAt(n - 7) == '-'
                        && DENSITIES.indexOf(stem.charAt(n - 1)) >= 0) {
                    saoc = stem.substring(n - 6, n - 2);
                    density = DENSITIES.indexOf(stem.charAt(n - 1));
                    stem = stem.substring(0, n - 7);
                } else if (n >= 2 && stem.charAt(n - 2) == '@' && DENSITIES.indexOf(stem.charAt(n - 1)) >= 0) {
                    density = DENSITIES.indexOf(stem.charAt(n - 1));
                    stem = stem.substring(0, n - 2);
                }
                if (!stem.equals(want))
                    continue;
                int specific = 0;
                boolean fits = true;
                for (int k = 0; k < 4; k++) {
                    char c = saoc.charAt(k);
                    char universal = k == 3 ? '0' : 'u';
                    if (c == universal)
                        continue;
                    if (target != null && k < target.length && c == target[k])
                        specific++;
                    else
                        fits = false;
                }
                if (!fits)
                    continue;
                // More specific first; then the wanted density, the nearest higher, then lower.
                int gap = density - wantDensity;
                int densityScore = gap == 0 ? 100 : gap > 0 ? 50 - gap : 40 + gap;
                int score = specific * 1000 + densityScore;
                if (score > bestScore) {
                    bestScore = score;
                    best = file;
                }
            }
            return best != null ? new ImageSpec(best, scaleOf(best)) : null;
        }
    }
}
