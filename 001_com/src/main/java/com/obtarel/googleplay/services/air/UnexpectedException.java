/*
 * Unchecked exception that carries either a wrapped cause or a plain message; its serialVersionUID
 * is fixed at 1.
 */
package com.obtarel.googleplay.services.air;

public class UnexpectedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnexpectedException(Throwable throwable) {
		super(throwable);
	}

	public UnexpectedException(String message) {
		super(message);
	}

}
