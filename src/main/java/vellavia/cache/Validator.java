package vellavia.cache;

public interface Validator {

    /**
     * handleMessage loads only on VALID.
     */
    enum ValidationResult {
        VALID,
        UNKNOWN,
        OUT_OF_SCOPE,
        VALUE_ALREADY_FILLED
    }

    /**
     * SnapLoader passes a row id as the message.
     */
    ValidationResult validate(Object message);
}
