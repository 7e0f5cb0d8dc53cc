package com.amazon.compatibility.enforcer;

public enum CompatibilityStatus {
    /**
     * There are no dependencies issues to resolve.
     */
    Compatible(0),
    /**
     * A required package is missing.
     */
    ServiceMissing(1),
    /**
     * A dependency is installed, but it is an older version than the one required.
     */
    ServiceUpdateRequired(2);


    /**
     * Numeric codes are kept separate from ordinal(), so reordering the constants does not change
     * them.
     */
    private final int value;

    CompatibilityStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value that matches no constant.
     */
    public static CompatibilityStatus fromValue(int value) {
        CompatibilityStatus status = null;
        for (CompatibilityStatus each : values()) {
            if (each.getValue() == value) {
                status = each;
                break;
            }
        }
        return status;
    }
}
