/*
 * A non-instantiable holder of static guards; checkNotNull throws a NullPointerException with no
 * message.
 */
package app.ui;

/**
 * Runtime checks.
 */
public final class Checks {
	/**
	 * Throws NullPointerException when o is null.
	 */
	public static void checkNotNull(Object o) {
		if (o == null) throw new NullPointerException();
	}

	private Checks() {
	}
}
