/*
 * Masks a string reversibly by XOR with a pseudo-random sequence from java.util.Random seeded with
 * the stored seed. perform turns each char into a comma-terminated decimal integer, and reverse
 * parses those integers and XORs them again. Both restart Random from the same seed, so reverse
 * recovers the input only when the seed matches.
 */
package dorrilor.billing.mmandroidbillingplugin;

import java.util.Random;
import java.util.StringTokenizer;

public class StringXORer {
    private final long seed;

    public StringXORer (long seed) {
        this.seed = seed;
    }

    public String perform (String input) {
        if (input == null)
            return null;
        Random rand = new Random(seed);
        StringBuilder result = new StringBuilder(input.length());
        char[] chars = input.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            // A char XOR an int yields an int, so the full 32-bit value is written, possibly
            // negative. Each char produces one number followed by a comma.
            result.append(chars[x] ^ rand.nextInt());
            result.append(',');
        }
        return result.toString();
    }

    public String reverse(String input) {
        if (input == null)
            return null;
        // StringTokenizer skips empty tokens, so the trailing comma from perform adds nothing.
        StringTokenizer tokenizer = new StringTokenizer(input, ",");
        StringBuilder buf = new StringBuilder();
        Random rand = new Random(seed);
        while (tokenizer.hasMoreTokens()) {
            char c = (char)Integer.parseInt(tokenizer.nextToken());
            // Casting both sides to char keeps only the low 16 bits, which is enough to undo the
            // mask on the original char.
            c = (char)(c ^ (char)rand.nextInt());
            buf.append(c);
        }
        return buf.toString();
    }

}
