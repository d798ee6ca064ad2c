/*
 * A Fragment that also keeps the tab index handed to setIndex.
 */
package com.cyromex.ct;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	private int index;

	public void setIndex(int index) {
		this.index = index;
	}
}
