/*
 * Sets up each test. startForum creates the app, takes module 1 and starts a local ForumServer,
 * and it must run before startMain, which builds MainActivity and waits for its first load. Loads
 * run on a real background thread, so waiting alternates between running Robolectric's main looper
 * and sleeping until the progress view is gone. texts and tap read and press cards by their
 * visible text, and the server is stopped after every test.
 */
package com.wellaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.email.all.in.R;
import com.facebook.soloader.SoLoader;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the forum server replacement; the base of the tests and of the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class ForumHost {
	protected static final Path FORUM = Paths.get("stubs/forumserver/forum.properties");
	protected ForumServer server;
	protected ApplicationContext app;
	protected ForumModule module;

	/** Creates the app and serves the forum data file with each pair of (text, replacement) made, on port. */
	protected void startForum(int port, String... replacements) throws Exception {
		// Must come before getApplication, which under LazyApplication is what creates the app and
		// runs its Fresco setup.
		SoLoader.setInTestMode();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		module = app.accountService.getModule(1);
		String data = Files.readString(FORUM);
		// Pairs are applied in order, so ("signUpFlag=1", "signUpFlag=0") changes every such line;
		// the count must be even.
		for (int i = 0; i < replacements.length; i += 2) {
			data = data.replace(replacements[i], replacements[i + 1]);
		}
		Path file = replacements.length == 0 ? FORUM : Files.writeString(Files.createTempFile("forum", ".properties"), data);
		server = new ForumServer(port, file);
		int served = server.start();
		// Port 0 lets the server pick a free port, so the module is pointed at the one start
		// returns; a fixed port keeps the URL from resources.
		if (port == 0) {
			module.forumUrl = "http://localhost:" + served;
		}
	}

	@After
	public void stopForum() {
		if (server != null) {
			server.stop();
		}
	}

	protected MainActivity startMain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForLoad(activity);
		return activity;
	}

	protected static void waitForLoad(android.app.Activity activity) throws Exception {
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	protected static void waitFor(BooleanSupplier done) throws Exception {
		// At most 300 rounds, each advancing the looper by 50 ms and sleeping 10 ms so the
		// background thread can deliver its result.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("the screen did not settle");
	}

	/** The texts the view shows, in order, empty ones left out. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only the text view's own visibility is checked; children of a hidden group are still
		// walked, and views of any other kind add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Taps the row of the card whose label is label. */
	protected static void tap(View card, String label) {
		// Rows are the card's direct children; the first one whose row_label text matches exactly
		// is clicked.
		ViewGroup rows = (ViewGroup) card;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView rowLabel = rows.getChildAt(i).findViewById(R.id.row_label);
			if (rowLabel != null && rowLabel.getText().toString().equals(label)) {
				rows.getChildAt(i).performClick();
				return;
			}
		}
		fail("no row " + label);
	}
}
