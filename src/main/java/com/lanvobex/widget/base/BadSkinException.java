/*
 * An unchecked exception carrying only a message about a missing skin style.
 */
package com.lanvobex.widget.base;

/**
 * Thrown when the skin theme lacks a style that an activity needs.
 */
public final class BadSkinException extends RuntimeException {

	public BadSkinException(String message) {
		super(message);
	}

}
