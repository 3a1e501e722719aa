/*
 * An unchecked exception that carries only a message, with no wrapped cause.
 */
package com.welvolin.util.deltamerge.core.commands;

public class RuntimeCommandException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeCommandException(String message) {
		super(message);
	}

}
