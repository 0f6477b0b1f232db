/*
 * Unchecked exception that either reports a null context or wraps a cause.
 */
package app.ui;

public final class NullContextException extends RuntimeException {
	
	public NullContextException(){
		super("Context cannot be null");
	}
	
	public NullContextException(Throwable t){
		super(t);
	}

}
