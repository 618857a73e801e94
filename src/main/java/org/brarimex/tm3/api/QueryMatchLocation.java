/*
 * Where a query matches: isSource and isTarget both hold for SOURCE_AND_TARGET, and neither holds
 * for MULTILINGUAL.
 */
package org.brarimex.tm3.api;

public enum QueryMatchLocation {
    MULTILINGUAL,
    SOURCE,
    SOURCE_AND_TARGET,
    TARGET;
       

    /**
     * Returns exp only for source locations and true otherwise, so TARGET.ifSource(false) is true.
     */
    public boolean ifSource(boolean exp) {
        return !isSource() || exp;
    }

    public boolean ifTarget(boolean exp) {
        return !isTarget() || exp;
    }

    public boolean isSource() {
        return SOURCE.equals(this) || SOURCE_AND_TARGET.equals(this);
    }

    public boolean isTarget() {
        return TARGET.equals(this) || SOURCE_AND_TARGET.equals(this);
    }
}
