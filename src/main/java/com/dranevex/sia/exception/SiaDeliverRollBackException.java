/*
 * Unchecked exception that passes a message, a cause or both straight to RuntimeException's
 * matching constructor.
 */
package com.dranevex.sia.exception;

public class SiaDeliverRollBackException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SiaDeliverRollBackException(String msg) {
		super(msg);
	}
	
	public SiaDeliverRollBackException(Throwable t) {
		super(t);
	}
	
	public SiaDeliverRollBackException(String msg, Throwable t) {
		super(msg, t);
	}
}
