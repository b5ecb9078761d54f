/*
 * Checks the account screen through what a user sees: the account and forum cards, their rows,
 * where each row leads, and the toolbar's search and refresh items. Every test starts its own
 * forum on a free port. Credentials are saved before a screen is built, because a load signs in
 * with whatever is stored. Loads run on BackgroundTask's single shared thread, so hold can block
 * that thread to inspect a screen mid-load or to line tasks up in a known order.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.email.all.in.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.ForumHost;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.task.BackgroundTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ForumAccountFragmentTest extends ForumHost {

	/**
	 * Saves the valid pair first, so the new screen's load signs in and shows the signed-in cards.
	 */
	private MainActivity signedIn() throws Exception {
		app.credentialStore.setUserName(module, "alice");
		app.credentialStore.setPassword(module, "wonderland");
		return startMain();
	}

	private static View accountCard(MainActivity activity) {
		return activity.findViewById(R.id.card_account);
	}

	private static View forumCard(MainActivity activity) {
		return activity.findViewById(R.id.card_forum);
	}

	private static String avatar(View card) {
		// The controller's text includes the image uri, matched as "uri=...," to tell which avatar
		// was set.
		return String.valueOf(((SimpleDraweeView) card.findViewById(R.id.card_header_ico)).getController());
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static MenuItem menuItem(MainActivity activity, int id) {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	@Test
	public void loadSignsInWithTheSavedCredentialsThenShowsBothCards() throws Exception {
		startForum(0);
		app.credentialStore.setUserName(module, "alice");
		app.credentialStore.setPassword(module, "wonderland");
		// Blocked before the screen exists, so its load stays queued and the progress state can be
		// checked.
		CountDownLatch loading = hold();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, accountCard(activity).getVisibility());
		// Releasing the latch lets the queued load sign in and then fill in the user and the forum
		// config.
		loading.countDown();
		waitForLoad(activity);
		assertEquals(View.VISIBLE, accountCard(activity).getVisibility());
		assertEquals(View.VISIBLE, forumCard(activity).getVisibility());
		assertEquals("alice", module.user.userName);
		assertEquals("1", module.forumConfig.signUpFlag);
	}

	@Test
	public void guestCardOffersSignInAndSignUp() throws Exception {
		startForum(0);
		MainActivity activity = startMain();
		View card = accountCard(activity);
		assertEquals(Arrays.asList("Account", "Sign In", "Sign Up"), texts(card));
		// In the light theme a guest gets the light default avatar as a resource uri, plus the
		// light title colour.
		assertTrue(avatar(card).contains("uri=res:/" + R.drawable.default_avatar_light + ","));
		assertEquals(app.getResources().getColor(R.color.theme_light_title), ((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());
		tap(card, "Sign In");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());
		// 3 and 7 are the codes on which MainActivity.onActivityResult reloads the account.
		assertEquals(3, started.requestCode);
		tap(card, "Sign Up");
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(7, started.requestCode);
		assertEquals(1L, started.intent.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void signedInCardShowsTheUserAndOpensTheProfile() throws Exception {
		startForum(0);
		View card = accountCard(signedIn());
		assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign Out"), texts(card));
		// The avatar URL is the one the server gives for user id 1, under this forum's address.
		assertTrue(avatar(card).contains("uri=" + module.forumUrl + "/avatars/1.png,"));
		tap(card, "Profile");
		Intent intent = nextStarted();
		assertEquals(ForumProfileActivity.class.getName(), intent.getComponent().getClassName());
		// The profile opens for the signed-in user, identified by name, user id and module id.
		assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
		assertEquals(1L, intent.getLongExtra("ARG_USER_ID", 0));
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void signOutForgetsTheUserAndEndsTheSession() throws Exception {
		startForum(0);
		MainActivity activity = signedIn();
		tap(accountCard(activity), "Sign Out");
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Sign Out asks first; only the positive button goes on to the sign-out.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForLoad(activity);
		assertEquals(Arrays.asList("Account", "Sign In", "Sign Up"), texts(accountCard(activity)));
		assertNull(app.credentialStore.getUserName(module));
		assertNull(app.credentialStore.getPassword(module));
		assertFalse(app.accountService.hasSession());
		// The server then counts nobody online, which shows the session ended on the server too,
		// not only in the app.
		assertEquals(Long.valueOf(0), app.accountService.getStatistics(1).data.totalOnline);
	}

	@Test
	public void signOutInAnotherHostClearsTheCredentialsAndKeepsItsScreen() throws Exception {
		startForum(0);
		app.credentialStore.setUserName(module, "alice");
		app.credentialStore.setPassword(module, "wonderland");
		// A host other than MainActivity, with no onSignOut to replace the fragment; sign-out must
		// still clear the stored password and the session.
		ForumProfileActivity host = Robolectric.buildActivity(ForumProfileActivity.class).setup().get();
		ForumAccountFragment fragment = new ForumAccountFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", 1);
		fragment.setArguments(args);
		// commitNow attaches the fragment at once, so its progress view exists for waitForLoad.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		waitForLoad(host);
		tap(host.findViewById(R.id.card_account), "Sign Out");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !app.accountService.hasSession());
		assertNull(app.credentialStore.getPassword(module));
		assertTrue(fragment.isAdded());
	}

	@Test
	public void forumCardOpensPeopleAndStatistics() throws Exception {
		startForum(0);
		View card = forumCard(startMain());
		// A guest sees People because the served data lets guests see people.
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(card));
		tap(card, "People");
		assertEquals(ForumPeopleActivity.class.getName(), nextStarted().getComponent().getClassName());
		tap(card, "Statistics");
		Intent intent = nextStarted();
		assertEquals(ForumStatisticsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void rowsFollowTheForumFlagsAndTheModuleSettings() throws Exception {
		// Both pairs set the server flags to 0, so a guest sees neither Sign Up nor People.
		startForum(0, "signUpFlag=1", "signUpFlag=0", "guestPeopleFlag=1", "guestPeopleFlag=0");
		MainActivity activity = startMain();
		assertEquals(Arrays.asList("Account", "Sign In"), texts(accountCard(activity)));
		assertEquals(Arrays.asList("Forum", "Statistics"), texts(forumCard(activity)));

		// Changed on the shared module before the next screen is built, so that screen's load
		// picks them up.
		module.messages = false;
		module.conversations = false;
		activity = signedIn();
		// Once signed in, People is back despite the guest flag, and Messages and Conversations
		// follow the module settings.
		assertEquals(Arrays.asList("alice", "Profile", "Sign Out"), texts(accountCard(activity)));
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(forumCard(activity)));

		// peopleDisabled hides People whatever the server flag says.
		module.peopleDisabled = true;
		module.user = null;
		activity = startMain();
		assertEquals(Arrays.asList("Forum", "Statistics"), texts(forumCard(activity)));
	}

	@Test
	public void refreshAndResult111Reload() throws Exception {
		startForum(0);
		MainActivity activity = startMain();
		app.credentialStore.setUserName(module, "alice");
		app.credentialStore.setPassword(module, "wonderland");
		// Credentials saved after the first load count only on the reload that the refresh item
		// starts.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForLoad(activity);
		assertEquals("alice", texts(accountCard(activity)).get(0));

		// Dropping the session and user makes the next load sign in again with the new pair
		// instead of reusing the old session.
		app.accountService.session = null;
		module.user = null;
		app.credentialStore.setUserName(module, "bob");
		app.credentialStore.setPassword(module, "builder");
		// Request code 111 delivered straight to the fragment must reload it as well, here with
		// result code 0 and no data.
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
		waitForLoad(activity);
		assertEquals("bob", texts(accountCard(activity)).get(0));
	}

	/** Keeps the tasks' background thread busy until the returned latch is released. */
	private static CountDownLatch hold() {
		CountDownLatch latch = new CountDownLatch(1);
		// Because it sits on the single shared thread, every task started after this one waits
		// until the latch is released.
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				try {
					latch.await();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}.execute();
		return latch;
	}

	@Test
	public void refreshDuringALoadStartsNothing() throws Exception {
		startForum(0);
		CountDownLatch first = hold();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first hold keeps the initial load waiting; the second is queued behind that load.
		CountDownLatch second = hold();
		// Pressed while the first load is still pending; any load it queued would run after the
		// second hold and pick up the credentials saved below.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		first.countDown();
		waitForLoad(activity);
		app.credentialStore.setUserName(module, "alice");
		app.credentialStore.setPassword(module, "wonderland");
		second.countDown();
		// An empty task queued last finishes only after everything ahead of it on the thread, so a
		// load started by the refresh would have shown by then.
		BackgroundTask after = new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return null;
			}
		}.execute();
		waitFor(() -> after.status == BackgroundTask.TaskStatus.FINISHED);
		// Still a guest, so the refresh queued no load of its own.
		assertEquals("Account", texts(accountCard(activity)).get(0));
	}

	@Test
	public void searchSubmitsTheQueryWithIconsContrastingTheActionBar() throws Exception {
		startForum(0);
		MainActivity activity = startMain();
		MenuItem search = menuItem(activity, R.id.menu_search);
		assertTrue(search.isVisible());
		// Against the default action bar colour, both icons are the white variants.
		assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menuItem(activity, R.id.menu_refresh).getIcon()).getCreatedFromResId());
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("welcome", true);
		Intent intent = nextStarted();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("welcome", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		assertFalse(search.isActionViewExpanded());
	}

	@Test
	public void searchShowsForGuestsOnlyWhenTheModuleAllows() throws Exception {
		startForum(0);
		module.guestSearch = false;
		// By ColorHelper's brightness formula, 0.299·255 + 0.587·245 + 0.114·157 ≈ 238, which is
		// not below 128, so this counts as light and the icons are expected in black.
		app.themeManager.theme.ActionBarBgColor = "#FFF59D";
		MainActivity activity = startMain();
		// A guest with guestSearch off gets no search item.
		assertFalse(menuItem(activity, R.id.menu_search).isVisible());

		activity = signedIn();
		// Rebuilding the menu and idling the looper lets the item reflect the signed-in
		// visibility.
		activity.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem search = menuItem(activity, R.id.menu_search);
		assertTrue(search.isVisible());
		assertEquals(R.drawable.ic_search_black_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
	}

	@Test
	public void darkThemePicksTheDarkLayouts() throws Exception {
		startForum(0);
		// Set before the screen is built, since the layouts are chosen when it inflates.
		app.themeManager.theme.PrimaryBgColor = "DARK";
		MainActivity activity = startMain();
		View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The dark screen background, with white row labels and the dark title colour and avatar
		// on the cards.
		assertEquals(0xFF212121, ((ColorDrawable) screen.getBackground()).getColor());
		View card = accountCard(activity);
		assertEquals(app.getResources().getColor(R.color.theme_dark_title), ((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, ((TextView) card.findViewById(R.id.row_label)).getCurrentTextColor());
		assertTrue(avatar(card).contains("uri=res:/" + R.drawable.default_avatar_dark + ","));
	}
}
