package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

/**
 * Where a patch is layered: in the order of its sequence, or below the others. Its int form is
 * the "layerPolicy" value of a poster's configuration and of a parcel.
 */
public enum LayerPolicy {
    FOLLOW_SEQUENCE(0),
    BOTTOM(1);

    private final int policyInt;

    LayerPolicy(int policyInt) {
        this.policyInt = policyInt;
    }

    public int getPolicyInt() {
        return policyInt;
    }

    /** The policy of the given int form; an unknown value follows the sequence. */
    public static LayerPolicy enumOf(int policyInt) {
        for (LayerPolicy policy : values()) {
            if (policy.policyInt == policyInt) {
                return policy;
            }
        }
        return FOLLOW_SEQUENCE;
    }
}
