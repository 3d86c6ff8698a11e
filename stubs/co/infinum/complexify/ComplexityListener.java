// Small replacement of Infinum's Complexify: a password-strength score from character-set size and length.
package co.infinum.complexify;

public interface ComplexityListener {
    // complexity is 0..100; valid when the password is long enough and complex enough
    void onSuccess(boolean valid, double complexity);
}
