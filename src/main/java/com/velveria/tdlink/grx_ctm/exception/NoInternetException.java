/*
 * Unchecked exception with a fixed message and no cause or extra fields.
 */
package com.velveria.tdlink.grx_ctm.exception;

public class NoInternetException extends RuntimeException {
	
	private static final long serialVersionUID = -4367686906003892334L;

	public NoInternetException() { 
        super("No Internet Exception"); 
    }
}
