package host;

/** A screen whose blur type can be picked from outside: 0 smart, 1 ring, 2 linear. */
public interface EffectHost {
    void selectBlurType(long creativeID);
}
