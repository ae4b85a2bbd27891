/*
 * Single callback that asks an implementer to initialise its values.
 */
package com.velveria.interfaces;

public interface HomeFragmentBaseListener {

    void OnInitValue();
}
