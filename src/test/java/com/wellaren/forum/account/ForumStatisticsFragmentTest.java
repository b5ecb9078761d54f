/*
 * Tests the forum statistics screen under Robolectric. Each test starts a forum, then opens
 * ForumStatisticsActivity through startStatistics and checks the statistics card's texts, the
 * empty view and the latest toast. serveFigures swaps app.accountService for one that answers
 * fixed figures, so it must run before startStatistics. Most tests read figures from the running
 * server.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.email.all.in.R;
import com.wellaren.ForumHost;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.AccountService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumStatisticsFragmentTest extends ForumHost {

	private ForumStatisticsActivity startStatistics() throws Exception {
		Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
		// Waits for the first statistics load to finish, so callers can assert on the filled card
		// at once.
		waitForLoad(activity);
		return activity;
	}

	private static View card(ForumStatisticsActivity activity) {
		return activity.findViewById(R.id.card_statistics_stats);
	}

	/** Answers the statistics with these figures instead of the server. */
	private void serveFigures(Long threads, Long posts, Long members) {
		// The anonymous subclass only overrides getStatistics and always reports success; a null
		// argument leaves that figure unset.
		app.accountService = new AccountService(module) {
			@Override
			public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
				ServiceResult<ForumStatistics> result = new ServiceResult<>();
				result.success = true;
				result.data = new ForumStatistics();
				result.data.totalThreads = threads;
				result.data.totalPosts = posts;
				result.data.totalMembers = members;
				return result;
			}
		};
	}

	@Test
	public void loadShowsTheFiguresTheServerComputed() throws Exception {
		startForum(0);
		ForumStatisticsActivity activity = startStatistics();
		assertNotNull(module.forumConfig);
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(Arrays.asList("Statistics", "Threads", "2", "Posts", "3", "Members", "3", "Active members", "2",
				"Online", "0", "Guests online", "1"), texts(card(activity)));
	}

	@Test
	public void failureShowsTheEmptyViewAndTheServerMessage() throws Exception {
		startForum(0);
		// The statistics request now goes to /gone/statistics, so it fails and the toast must
		// carry the refusal message for that path.
		module.forumUrl += "/gone";
		ForumStatisticsActivity activity = startStatistics();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, card(activity).getVisibility());
		assertEquals("No such page: /gone/statistics", ShadowToast.getTextOfLatestToast());

		// With the server stopped the load fails without any message, so the empty view still
		// shows but no toast appears.
		ShadowToast.reset();
		server.stop();
		activity = startStatistics();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void rowsGroupDigitsCutLongValuesAndToastTheFullValue() throws Exception {
		startForum(0);
		serveFigures(1234567L, Long.MAX_VALUE, null);
		View card = card(startStatistics());
		// Long.MAX_VALUE grouped is 25 characters; the row keeps the first 19 and adds "...". The
		// null member count gives no Members row at all.
		assertEquals(Arrays.asList("Statistics", "Threads", "1,234,567", "Posts", "9,223,372,036,854,7..."), texts(card));
		tap(card, "Posts");
		assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noFiguresShowsTheEmptyView() throws Exception {
		startForum(0);
		serveFigures(null, null, null);
		ForumStatisticsActivity activity = startStatistics();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, card(activity).getVisibility());
	}

	@Test
	public void refreshAndResult111Reload() throws Exception {
		startForum(0);
		ForumStatisticsActivity activity = startStatistics();
		app.accountService.signIn("bob", "builder");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForLoad(activity);
		// Index 10 is the value after "Online", which counts the signed-in session.
		assertEquals("1", texts(card(activity)).get(10));

		app.accountService.signOut(1);
		// Request code 111 on the first fragment must reload the statistics, here dropping Online
		// back to 0.
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
		waitForLoad(activity);
		assertEquals("0", texts(card(activity)).get(10));
	}
}
