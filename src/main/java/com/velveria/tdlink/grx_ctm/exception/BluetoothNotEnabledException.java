/*
 * Unchecked exception with a fixed message, so callers need not declare or catch it.
 */
package com.velveria.tdlink.grx_ctm.exception;

public class BluetoothNotEnabledException extends RuntimeException {
	
	private static final long serialVersionUID = 6451619776280639013L;

	public BluetoothNotEnabledException() { 
        super("Bluetooth was not enalbed."); 
    }
}
