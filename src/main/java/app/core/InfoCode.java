package app.core;

import androidx.annotation.NonNull;

/**
 * Information codes used as prefixes of log messages.
 */
public enum InfoCode {

    I0000,
    I0001,
    I0002,
    I0003,
    ;

    /**
     * Return the code name followed by a separator.
     */
    @NonNull
    @Override
    public String toString() {
        // Prints as "I0001 : ", the same separator used by the other code enums.
        return name()+" : ";
    }
}
