/*
 * Hosts the four main tabs in one container and switches between them by showing one fragment and
 * hiding the rest. onCreate reuses the fragments that the fragment manager restored under the tags
 * "0" to "3", and creates only the missing ones. It then applies the radio group's current choice.
 * Each later check change runs a show/hide transaction over all four fragments.
 */
package com.cyromex.ct;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.cyromex.ct.me.MeFragment;
import com.cyromex.ct.other.OtherFragment;
import com.cyromex.ct.task.TaskFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Four tabs (task, dynamic, other, me). All four fragments are added once and the radio group
 * shows one of them, hiding the others.
 */
public class HomeActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * The slot position is the tab index and also the fragment's tag.
	 */
	private BaseFragment[] fragments = new BaseFragment[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// After the activity is recreated, the fragment manager already holds the fragments
			// under these tags. Looking them up first avoids adding a second copy of each.
			fragments[i] = (BaseFragment) fm.findFragmentByTag(String.valueOf(i));
			if (fragments[i] == null) {
				fragments[i] = newFragment(i);
				ft.add(R.id.realtabcontent, fragments[i], String.valueOf(i));
			}
		}
		ft.commit();

		// RegisterThreeActivity refreshes the Me tab through the application after a profile save.
		((CTApp) getApplicationContext()).meFragment = (MeFragment) fragments[3];

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.home_radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		// Shows the right tab on start. If no button is checked the id is -1, which falls to the
		// default index 0, the task tab.
		onCheckedChanged(radioGroup, radioGroup.getCheckedRadioButtonId());
	}

	/**
	 * Any index other than 1 to 3 gives the task fragment.
	 */
	private BaseFragment newFragment(int index) {
		switch (index) {
		case 1:
			return DynamicFragment.newInstance(index);
		case 2:
			return OtherFragment.newInstance(index);
		case 3:
			return MeFragment.newInstance(index);
		default:
			return TaskFragment.newInstance(index);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index;
		// Any unknown id is treated as the task tab.
		switch (checkedId) {
		case R.id.home_tab_dynamic:
			index = 1;
			break;
		case R.id.home_tab_other:
			index = 2;
			break;
		case R.id.home_tab_me:
			index = 3;
			break;
		default:
			index = 0;
			break;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// All four fragments go through every transaction, so only one is ever visible after the
		// commit.
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
