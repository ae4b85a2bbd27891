/*
 * Callback that receives each changed rotation as a float degree value.
 */
package com.velveria.interfaces;

public interface RotateWheelListener {

    void onRotateChanged(float degree);
}
