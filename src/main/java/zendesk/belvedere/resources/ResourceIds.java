/*
 * Holds two int ids, set once during class initialization.
 */
package zendesk.belvedere.resources;

// Attribute resource ids.
public final class ResourceIds {
    public static final int firstResourceId;
    public static final int secondResourceId;

    static {
        // Assigning here keeps the fields from being inlined into callers as constants.
        firstResourceId = 2130968765;
        secondResourceId = 2130968766;
    }
}
