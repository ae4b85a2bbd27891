/*
 * Single callback through which a SettingFragment reports its result.
 */
package com.velveria.interfaces;

import com.velveria.tdlink.grx_ctm.fragment.SettingFragment;

public interface OnSettingFragmentListener {
    void onResult(SettingFragment frag);
}
