/*
 * Immutable value holding a non-null confirmation intent and a no-op flag. Equality and the hash
 * both derive from exactly these two fields, so equal instances always hash alike.
 */
package review;

import android.app.PendingIntent;

/**
 * Review info holding the confirmation intent and whether the review is a no-op.
 */
final class ReviewInfoValue extends ReviewInfo {
    private final PendingIntent pendingIntent;
    private final boolean isNoOp;

    ReviewInfoValue(PendingIntent pendingIntent, boolean isNoOp) {
        // Rejecting null here lets equals, hashCode and toString use the intent without further
        // checks.
        if (pendingIntent == null) {
            throw new NullPointerException("Null pendingIntent");
        } else {
            this.pendingIntent = pendingIntent;
            this.isNoOp = isNoOp;
        }
    }

    @Override
    final PendingIntent pendingIntent() {
        return pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return isNoOp;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            // Matches any ReviewInfo through its accessors, not only instances of this class.
            if (other instanceof ReviewInfo) {
                ReviewInfo info = (ReviewInfo)other;
                if (this.pendingIntent.equals(info.pendingIntent()) && this.isNoOp == info.isNoOp()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        int intentHash = this.pendingIntent.hashCode();
        // Mixes the intent hash with the constant 1000003 before folding in the flag. For example,
        // an intent hash of 0 gives (0 ^ 1000003) * 1000003, which is then XORed with 1231 or
        // 1237.
        int result = (intentHash ^ 1000003) * 1000003;
        boolean noOp = this.isNoOp;
        int flagHash;
        if (noOp) {
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            flagHash = 1231;
        } else {
            flagHash = 1237;
        }

        int hash = flagHash ^ result;
        return hash;
    }

    @Override
    public final String toString() {
        String intentText = this.pendingIntent.toString();
        boolean noOp = this.isNoOp;
        return "ReviewInfo{pendingIntent=" + intentText + ", isNoOp=" + noOp + "}";
    }
}
