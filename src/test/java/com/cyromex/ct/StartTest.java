/*
 * Robolectric tests of the welcome screen: its login and register buttons open their screens, and
 * a stored login goes straight to HomeActivity and restores the user.
 */
package com.cyromex.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cyromex.ct.user.LoginActivity;
import com.cyromex.ct.user.RegisterOneActivity;
import com.cyromex.ct.util.PrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void welcomeScreenOpensLoginAndRegistration() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView login = main.findViewById(R.id.btn_userLogin);
		TextView register = main.findViewById(R.id.tv_register);
		// Prints the two labels for inspection only; nothing asserts on them.
		System.out.println("MainActivity shows: [" + login.getText() + "] [" + register.getText() + "]");
		login.performClick();
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

		// A fresh screen is used for the second button.
		main = Robolectric.setupActivity(MainActivity.class);
		((TextView) main.findViewById(R.id.tv_register)).performClick();
		assertEquals(RegisterOneActivity.class.getName(), started(main).getComponent().getClassName());
		// Registering marks the user as new for the later registration steps.
		assertTrue(app().fromNewUser);
	}

	@Test
	public void storedLoginGoesHome() {
		String phone = loggedIn();
		app().userinfo = null;
		// The login stays stored but the user id is blanked, so MainActivity must fetch it again.
		PrefUtil.writeLoginUserId(app(), "");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Moving on to Home is asynchronous, so the test waits for the welcome screen to finish.
		waitFor(() -> main.isFinishing());
		Intent home = started(main);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(phone, app().userinfo.phone);
		// The stored id is filled in again.
		assertTrue(PrefUtil.readLoginUserId(app()).length() > 0);
	}
}
