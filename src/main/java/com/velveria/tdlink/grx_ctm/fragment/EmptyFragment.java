/*
 * Support-library fragment with no view or state, built through a static factory.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.support.v4.app.Fragment;

public class EmptyFragment extends Fragment {
	public static EmptyFragment newInstance() {
		EmptyFragment fragment = new EmptyFragment();
		return fragment;
	}
}
