/*
 * Static helpers: one starts a StringBuilder with given text, the other throws ClassCastException
 * for any non-null argument.
 */
package app.ui;

public abstract class Preconditions {
    public static StringBuilder newStringBuilder(final String s) {
        return new StringBuilder()
                .append(s);
    }

    public static void assertNull(final Object t) {
        if (t != null) {
            throw new ClassCastException();
        }
    }

}
