/*
 * Unchecked exception thrown with a constant message; it carries no other state.
 */
package com.velveria.tdlink.grx_ctm.exception;

public class NoPairMeterException extends RuntimeException {
	
	private static final long serialVersionUID = 1588355691711556733L;

	public NoPairMeterException() { 
        super("no pair meter exception."); 
    }
}
