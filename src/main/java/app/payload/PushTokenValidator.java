package app.payload;

/**
 * Tells whether a string holds a value: not null and not blank.
 */
public class PushTokenValidator {

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
