/*
 * Runs sign-in from the account card's Sign In row through to the reloaded account. The intent
 * that MainActivity started builds the sign-in screen. A wrong password must keep that screen open
 * with the server's message and save nothing, while the right one must save both credentials and
 * finish with RESULT_OK.
 */
package com.wellaren.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.email.all.in.R;
import com.wellaren.ForumHost;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ForumSignInActivityTest extends ForumHost {

	private static void signIn(Activity screen, String userName, String password) throws Exception {
		((TextView) screen.findViewById(R.id.user_name)).setText(userName);
		((TextView) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.sign_in_button).performClick();
		// Ends as soon as the screen closes or any toast exists, so the old toast is reset before
		// the second attempt.
		waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void signInSavesTheCredentialsAndTheAccountShowsTheUser() throws Exception {
		startForum(0);
		MainActivity main = startMain();
		tap(main.findViewById(R.id.card_account), "Sign In");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();

		signIn(screen, "alice", "looking-glass");
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertNull(app.credentialStore.getUserName(module));

		ShadowToast.reset();
		signIn(screen, "alice", "wonderland");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("alice", app.credentialStore.getUserName(module));
		assertEquals("wonderland", app.credentialStore.getPassword(module));

		// Robolectric finds the request code from the started intent, so MainActivity gets the
		// sign-in code 3 and shows the account again.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitForLoad(main);
		assertEquals("alice", texts(main.findViewById(R.id.card_account)).get(0));
	}
}
