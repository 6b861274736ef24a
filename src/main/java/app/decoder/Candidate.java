/*
 * Holds a score, a bit array and two points marking a horizontal span on one row. Equality and
 * hashing use only the score, so two candidates with equal scores count as one in a HashSet even
 * when their bits or points differ.
 */
package app.decoder;

import com.google.zxing.ResultPoint;

public final class Candidate {

    private final int score;
    private final int[] bits;
    private final ResultPoint[] points;

    public Candidate(int score, int[] bits, int startX, int endX, int centerY) {
        this.score = score;
        this.bits = bits;
        // Both points share y = centerY; their x values are startX and endX.
        this.points = new ResultPoint[]{
            new ResultPoint(startX, centerY),
            new ResultPoint(endX, centerY)
        };
    }

    public ResultPoint[] getPoints() {
        return points;
    }

    public int[] getBits() {
        return bits;
    }

    public int getScore() {
        return score;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Candidate)) {
            return false;
        }
        Candidate other = (Candidate) obj;
        return score == other.score;
    }

    @Override
    public int hashCode() {
        return score; // utilizes the score as the hash code.
    }
}
