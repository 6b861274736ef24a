/*
 * Shared base for one-dimensional readers on the ZXing OneDReader. It owns fixed-size scratch
 * arrays for pattern counts, width counts and scores, handed to subclasses through getters that
 * return the arrays themselves so they are filled in place. Static helpers nudge counts, check a
 * four-element pattern and pick a matching pattern.
 */
package app.decoder;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class PatternMatcher extends OneDReader {

    private final int[] patternCounts = new int[4];
    private final int[] widthCounts = new int[8];
    private final float[] patternScores = new float[4];
    private final float[] scoreRatios = new float[4];
    private final int[] halfWidths = new int[widthCounts.length / 2];
    private final int[] halfWidthsCopy = new int[widthCounts.length / 2];

    protected PatternMatcher() {
    }


    /**
     * Decrements the entry whose value is lowest, taking the first index on a tie; values must be
     * at least as long as array.
     */
    protected static void decrementLowest(int[] array, float[] values) {
        int idx = 0;
        float lowest = values[0];
        for (int i = 1; i < array.length; i++) {
            if (values[i] < lowest) {
                lowest = values[i];
                idx = i;
            }
        }
        array[idx]--;
    }

    protected static void incrementHighest(int[] array, float[] values) {
        int idx = 0;
        float highest = values[0];
        for (int i = 1; i < array.length; i++) {
            if (values[i] > highest) {
                highest = values [i];
                idx = i;
            }
        }
        array[idx]++;
    }

    protected static boolean isPatternValid(int[] pattern) {
        int pSum0 = pattern[0] + pattern[1];
        float psf = (float)pSum0 / (float) (pSum0 + pattern[2] + pattern[3]);
        // The share of the first two elements in the total must lie in this range; the negated
        // form also rejects NaN, which an all-zero pattern gives. Example {7, 4, 1, 1}: 11 / 13 ≈
        // 0.846 passes, and max 7 < 10 * min 1, so it is valid.
        if (!(psf >= 0.7916667f) || !(psf <= 0.89285713f)) {
            return false;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int p : pattern) {
            if (p > max) {
                max = p;
            }
            if (p < min) {
                min = p;
            }
        }
        return max < 10 * min;
    }

    protected static int findBestMatch(int[] counters, int[][] patterns) throws NotFoundException {
        for (int k = 0; k < patterns.length; k++) {
            // Returns the first pattern under the threshold, not the closest; no match, or an
            // empty list, throws.
            if (OneDReader.patternMatchVariance(counters, patterns[k], 0.45f) < 0.2f) {
                return k;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }


    
    protected final int[] getWidthCounts() {
        return widthCounts;
    }

    protected final int[] getPatternCounts() {
        return patternCounts;
    }

    protected final int[] getHalfWidthsCopy() {
        return halfWidthsCopy;
    }

    protected final float[] getScoreRatios() {
        return scoreRatios;
    }

    protected final int[] getHalfWidths() {
        return halfWidths;
    }
    
    protected final float[] getPatternScores() {
        return patternScores;
    }
}
