/*
 * Log prefixes whose printed form is the constant's name plus a separator.
 */
package app.core;

import androidx.annotation.NonNull;

/**
 * Error codes used as prefixes of log messages.
 */
public enum ErrorCode {

    E0000,
    E0001,
    E0002,
    E0003,
    E0006,
    /**
     * Declaration order, not the number in the name, sets each ordinal, so E0006 has ordinal 4 and
     * E0004 has 5.
     */
    E0004,
    E0005,
    E0007,
    E0008,
    E0009,
    E0010,
    E0011,
    E0012,
    E0013,
    E0014,
    E0015,
    E0016,
    E0017,
    E0018,
    E0019,
    E0020,
    E0021,
    E0024,
    E0023,
    E0022,
    E0029,
    E0025,
    E0026,
    E0027,
    E0028,
    E0030,
    E0031,
    E0032,
    E0033,
    E0035,
    E0037,
    E0038,
    E0040,
    E0041,
    E0042,
    E0043,
    E0044,
    E0045,
    E0046,
    E0047,
    E0048,
    E0049,
    E0050,
    E0051,
    E0052,
    E0053,
    E0054,
    E0055,
    E0056,
    E0057,
    E0058,
    E0059,
    E0060,
    E0061,
    ;

    /**
     * Return the code name followed by a separator.
     */
    @NonNull
    @Override
    public String toString() {
        // E0061, for example, prints as "E0061 : ", so message text can be appended directly.
        return name()+" : ";
    }
}
