/*
 * Unchecked exception with a fixed message asking that one meter be selected for import.
 */
package com.velveria.tdlink.grx_ctm.exception;

public class NeedSelectMeterException extends RuntimeException {
	
	private static final long serialVersionUID = -6262437209123761970L;

	public NeedSelectMeterException() { 
        super("need select one meter to import in setting function."); 
    }
}
