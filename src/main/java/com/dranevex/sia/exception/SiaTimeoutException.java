/*
 * Unchecked exception that only forwards a message, a cause or both to RuntimeException.
 */
package com.dranevex.sia.exception;

public class SiaTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SiaTimeoutException(String msg) {
		super(msg);
	}
	
	public SiaTimeoutException(Throwable t) {
		super(t);
	}
	
	public SiaTimeoutException(String msg, Throwable t) {
		super(msg, t);
	}
}
