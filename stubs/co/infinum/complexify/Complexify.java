// Small replacement of Infinum's Complexify: a password-strength score from character-set size and length.
package co.infinum.complexify;

// Scores a password by its entropy: length times log2 of the size of the character sets it draws from.
public class Complexify {
    // Entropy in bits that scores 100
    private static final double FULL_BITS = 120;
    private static final double MINIMUM_COMPLEXITY = 50;

    private int mMinimumChars = 8;

    public void setMinimumChars(int minimumChars) {
        mMinimumChars = minimumChars;
    }

    public void checkComplexityOfPassword(String password, ComplexityListener listener) {
        boolean lower = false, upper = false, digit = false, symbol = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c >= ' ' && c <= '~') {
                symbol = true;
            } else {
                other = true;
            }
        }
        int pool = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (symbol ? 33 : 0) + (other ? 100 : 0);
        double bits = pool == 0 ? 0 : password.length() * Math.log(pool) / Math.log(2);
        double complexity = Math.min(100, bits * 100 / FULL_BITS);
        listener.onSuccess(password.length() >= mMinimumChars && complexity >= MINIMUM_COMPLEXITY, complexity);
    }
}
