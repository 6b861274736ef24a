/*
 * Turns a list of widths into a number: for each position but the last, it adds the count of lists
 * with the same length and sum that share the earlier widths but hold less at that position, minus
 * those where a later width tops maxWidth. binomial supplies the counts. Example: {2, 1} gives 1,
 * {1, 2} gives 0.
 */
package app.decoder;

public abstract class Combinatorics {

    

    /**
     * Multiplies n down to one past the larger of k and n - k, dividing by 1, 2, … up to the
     * smaller one as it goes; (5, 2) gives 5, then 20 / 2 = 10.
     */
    private static int binomial(int n, int k) {
        int a;
        if (n - k > k) {
            a = k;
            k = n -k;
        } else {
            a = n - k;
        }
        
        int r;
        int d = 1;
        for (r = 1; n > k; n--) {
            r *= n;
            if (d <= a) {
                r /= d;
                d++;
            }

        }
    
        while(d <= a) {
            r /= d;
            d++;
        }
        return r;
    }

    public static int countCombinations(int[] widths, int maxWidth, boolean noNarrow) {
        int s = 0;
        for (int m : widths) {
            s += m;
        }
    
        int k  = widths.length;
        int r = 0;
        int mask = 0;
        for (int i = 0; i < k - 1; i++) {
            int m = 1 << i;
            mask |= m; // Mark the current group in the bit mask
            int n;
            for (n = 1; n < widths[i]; n++) {
                int s1 = s - n;
                // Ways to split s1 over the k - i - 1 later positions with each at least 1.
                int b = binomial(s1 - 1, k - i - 2);
                if (noNarrow) {
                    if (mask == 0 && s1 - (k - i - 1) >= k - i - 1) {
                        b -= binomial(s1 - (k - i), k - i - 2);
                    }
                }
    
                if (k - i - 1 > 1) {
                    int sb = 0;
                    for (int j = s1 - (k - i - 2); j > maxWidth; j--) {
                        sb += binomial(s1 - j - 1, k - i - 3);
                    }
                    b -= ((k - 1) - i) * sb;
                } else if (s1 > maxWidth) {
                    b--;
                }
    
                r += b;
                mask &= ~m; // Unmask the current index for the next combination
            }
            // n ends at widths[i], or at 1 when that is 1 or less. That amount is taken off
            // the remaining total.
            s -= n;
        }
        return r;
    }
}
