/*
 * Shows a forum module's account screen: one card of account actions (sign in, sign up, messages,
 * conversations, profile, sign out), one card of forum entries (people, statistics), and refresh
 * and search menu items. onActivityCreated looks up the module, hides both cards and starts
 * LoadAccountTask, which fetches a missing forum config off the UI thread and, when no user is
 * loaded, signs in with stored credentials and loads the user. Its onPostExecute then builds fresh
 * cards from the shared account object, so which rows appear depends on that object's state at
 * that moment. Refresh and a result with request code 111 rerun the same load, while sign-out
 * clears the user and credentials and ends the session in SignOutTask.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorHelper;
import com.wellaren.util.ErrorLogger;
import com.email.all.in.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SearchView listener, so a submitted query opens the forum search screen for this
 * module.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Cast from the activity's application context in onCreate; every card, task and listener
	 * reads the theme, account service and credential store through it, so nothing here may run
	 * before onCreate.
	 */
	protected ApplicationContext appContext;

	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and passed under the same extra
	 * name to every screen launched from here.
	 */
	protected long moduleId;
	/**
	 * Set in onCreateOptionsMenu; onQueryTextSubmit collapses it, which is reachable only when the
	 * search branch there attached the listener.
	 */
	protected MenuItem searchItem = null;

	/**
	 * Module state shared by the load task and both cards: the cards read forumConfig and user
	 * when built, and sign-out sets user to null.
	 */
	private ForumModule account;

	private CardViewNative accountCard;
	private CardViewNative forumCard;

	/**
	 * Last load started; refresh starts a new one only when this is null or FINISHED, while
	 * onActivityResult starts one without that check.
	 */
	private LoadAccountTask accountTask;
	private SearchView searchView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called for the fragment and neither refresh nor
		// search appears.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Theme is chosen by the exact string DARK; any other value, including a different case,
		// gets the light layout.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fails with a NullPointerException if the fragment was created without arguments.
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		// get module
		account = appContext.accountService.getModule(moduleId);

		// Initiate card view
		accountCard = getActivity().findViewById(R.id.card_account);
		// Both cards stay hidden until the first load ends, so no half-filled card shows while the
		// progress bar runs.
		accountCard.setVisibility(View.GONE);

		forumCard = getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// load account
		accountTask = new LoadAccountTask();
		// Runs off the UI thread; the cards appear in onPostExecute.
		accountTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu items
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			// Search is offered only when the module allows guests to search or the user is signed
			// in, and only inside MainActivity; otherwise the item is hidden and no query listener
			// is attached.
			if ((account.isGuestSearchEnabled() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
					// getSearchableInfo is skipped when no SearchManager is found; submission
					// still reaches onQueryTextSubmit through the listener.
					if (searchManager != null) {
						SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// set icon color
				if (ColorHelper.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			// Any failure here, such as a missing menu item, only loses the menu setup; the
			// fragment keeps running.
			ErrorLogger.log(ex);
		}

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_refresh:
			if (accountTask == null || accountTask.status == BackgroundTask.TaskStatus.FINISHED) {
				accountTask = new LoadAccountTask();
				accountTask.execute();
			}
			break;
		}

		// Falls through to super for every item, refresh included, so the host can react as well.
		return super.onOptionsItemSelected(item);
	}

	// Loads the forum info and the signed-in user in the background, showing
	// the progress bar meanwhile.
	private final class LoadAccountTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			// The Boolean from loadAccount becomes the task result; onPostExecute builds the cards
			// without reading it.
			return loadAccount();
		}

		private Boolean loadAccount() {
			Boolean success = false;
			try {
				// load forum info
				if (account.forumConfig == null) {
					// Skipped while account.forumConfig is set, so refresh does not refetch the
					// config.
					appContext.accountService.loadForumConfig(moduleId);
				}
				// Skipped when a user is already loaded, so a refresh after a successful load
				// changes nothing here; clearing account.user on sign-out is what makes the next
				// load fetch it again.
				if (account.user == null) {
					// sign in with saved password
					if (!appContext.accountService.hasSession()) {
						// Stored credentials for this module are read only when the service holds
						// no session.
						String userName = appContext.credentialStore.getUserName(account);
						String password = appContext.credentialStore.getPassword(account);
						appContext.accountService.signIn(userName, password);
					}
					// get user info
					appContext.accountService.loadUser(moduleId);
				}
				// Reached only if every call above returned normally; any exception leaves success
				// false and is only logged.
				success = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return success;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// only continue if this fragment is still added to an activity
			if (ForumAccountFragment.this.isAdded()) {

				// set account card
				AccountCard accountCardWithList = new AccountCard(appContext);
				// init builds the header and rows from the account state at this moment, so it
				// must run after the load and before the card goes to the view.
				accountCardWithList.init();

				// The first load attaches the card; later loads swap it in with replaceCard on the
				// same view.
				if (accountCard.getCard() == null) {
					accountCard.setCard(accountCardWithList);
				} else {
					accountCard.replaceCard(accountCardWithList);
				}
				accountCard.setVisibility(View.VISIBLE);

				// set forum card
				ForumInfoCard forumCardWithList = new ForumInfoCard(appContext);
				forumCardWithList.init();

				if (forumCard.getCard() == null) {
					forumCard.setCard(forumCardWithList);
				} else {
					forumCard.replaceCard(forumCardWithList);
				}
				forumCard.setVisibility(View.VISIBLE);

				// hide progress bar
				try {
					// Guards against the fragment's view being gone by the time the load finishes.
					if (getView() != null) {
						ProgressBar progress = getView().findViewById(R.id.progress);
						Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						// The bar is set to GONE only when the fade ends; without the listener it
						// would reappear after the animation.
						animation.setAnimationListener(new ProgressHideListener(progress));
						progress.startAnimation(animation);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			// show progress bar
			try {
				// getView is null before the view exists or after it is destroyed; the resulting
				// exception is only logged and the bar stays as it was.
				ProgressBar progress = getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Keeps the progress bar so the end callback can hide it; start and repeat need no action.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {

		}

		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload; the sign-in and sign-up screens below use codes
		// 3 and 7, which do not match it.
		if (requestCode == 111) {
			// reload the account
			accountTask = new LoadAccountTask();
			accountTask.execute();
		}
	}

	/**
	 * Built anew on every load in onPostExecute and reads account through the outer fragment, so
	 * it reflects the state that load left.
	 */
	public final class AccountCard extends CardWithList {

		private List<ListObject> items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		protected final CardHeader initCardHeader() {
			AccountCardHeader header = new AccountCardHeader(mContext);
			// The user's name and avatar are used only when signed in with a non-empty user name;
			// otherwise the generic title is shown and imageUrl stays null, so the header falls
			// back to the default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
				header.mTitle = account.user.userName;
				header.imageUrl = account.user.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);
			}
			return header;
		}

		@Override
		protected final List<ListObject> initChildren() {
			// A new list on each call, with rows in fixed order. Signed out: Sign In, then Sign Up
			// if forumConfig is loaded with signUpFlag "1". Signed in with messages and
			// conversations enabled: Messages, Conversations, Profile, Sign Out.
			items = new ArrayList<ListObject>();

			// Sign In
			if (!account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.sign_in);
				ai.action = "SIGNIN";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(ai);
			}

			// Sign Up
			if (!account.isSignedIn() && account.forumConfig != null && "1".equals(account.forumConfig.signUpFlag)) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.sign_up);
				ai.action = "SIGNUP";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(ai);
			}

			// messages
			if (account.isSignedIn() && account.isMessageEnabled()) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.messages);
				ai.action = "MESSAGE";
				ai.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(ai);
			}

			// conversations
			if (account.isSignedIn() && account.isConversationEnabled()) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.conversations);
				ai.action = "CONVERSATION";
				ai.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(ai);
			}

			// profile
			if (account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.profile);
				ai.action = "PROFILE";
				ai.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(ai);
			}

			// Signout
			if (account.isSignedIn()) {
				AccountItem ai = new AccountItem(this);
				ai.title = getString(R.string.sign_out);
				ai.action = "SIGNOUT";
				ai.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(ai);
			}

			return items;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public final View setupChildView(ListObject cardItem, View convertView) {
			TextView title = convertView.findViewById(R.id.row_label);
			TextView value = convertView.findViewById(R.id.row_value);
			ImageView icon = convertView.findViewById(R.id.icon);

			AccountItem item = (AccountItem) cardItem;
			title.setText(item.title);
			// initChildren never sets value, so the value column shows empty text for these rows.
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			// Every icon gets the same tint, alpha 200 of 255, whatever its drawable.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		public final class AccountCardHeader extends CardHeader {
			public String imageUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						try {
							// default avatar when the user has none
							if (TextUtils.isEmpty(imageUrl)) {
								if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
									imageView.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setTapToRetryEnabled(false)
											.setOldController(imageView.getController()).build());
								} else {
									imageView.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setTapToRetryEnabled(false)
											.setOldController(imageView.getController()).build());
								}
							} else {
								// Any exception while setting the controller is only logged and
								// leaves the image view as it was.
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
										.setOldController(imageView.getController()).build());
							}
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}

					TextView cardHeader = view.findViewById(R.id.card_header_title);
					if (cardHeader != null) {
						cardHeader.setText(mTitle);
						if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
							cardHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							cardHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * Clicks are dispatched on the action string, which must match the values assigned in
		 * AccountCard.initChildren().
		 */
		public final class AccountItem extends DefaultListObject {
			public String action;
			public String title;
			public String value;
			public int iconRes;

			public AccountItem(Card parent) {
				super(parent);
				// The listener reads the clicked row's action with equals, so every row must be
				// given an action before it can be clicked.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject cardItem) {
						AccountItem item = (AccountItem) cardItem;
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						} else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						} else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						} else if (item.action.equals("PROFILE")) {
							// Rechecked at click time because the account state may have changed
							// since the card was built; a signed-out click does nothing.
							if (account.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								startActivity(intent);
							}
						} else if (item.action.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started from the activity, so the result goes to the activity's
							// onActivityResult with request code 3 rather than to this fragment.
							getActivity().startActivityForResult(intent, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started from the activity in the same way, with request code 7.
							getActivity().startActivityForResult(intent, 7);
						} else if (item.action.equals("SIGNOUT")) {
							AlertDialog.Builder msg = new AlertDialog.Builder(getActivity());
							msg.setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog, int which) {
											// forget the signed-in user and the saved credentials
											account.user = null;
											// Credentials are cleared before the background
											// sign-out, so a later load no longer finds them in
											// the store.
											appContext.credentialStore.setUserName(account, null);
											appContext.credentialStore.setPassword(account, null);

											// Not awaited: the host is told to update right away,
											// before the server call finishes.
											new SignOutTask().execute();

											// Only MainActivity shows the account anew; another
											// host keeps its screen.
											if (getActivity() instanceof MainActivity) {
												((MainActivity) getActivity()).onSignOut();
											}
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}

	}

	/**
	 * Second card, with the people and statistics entries; it is built and themed like
	 * AccountCard.
	 */
	public final class ForumInfoCard extends CardWithList {

		private List<ListObject> items;

		public ForumInfoCard(Context context) {
			super(context);
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		protected final CardHeader initCardHeader() {
			ForumCardHeader header = new ForumCardHeader(mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected final List<ListObject> initChildren() {
			items = new ArrayList<ListObject>();

			// People
			boolean showPeople = false;
			// People needs a loaded config that does not disable it, plus either guest flag "1" or
			// a signed-in user; e.g. guestPeopleFlag "0" hides it when signed out but shows it
			// once signed in.
			if (account.forumConfig != null && !account.isPeopleDisabled()) {
				if ("1".equals(account.forumConfig.guestPeopleFlag)) {
					showPeople = true;
				}
				if (account.isSignedIn()) {
					showPeople = true;
				}
			}
			if (showPeople) {
				ForumInfoItem item = new ForumInfoItem(this);
				item.title = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.ic_group_grey600_48dp;
				items.add(item);
			}

			// Statistics
			ForumInfoItem item = new ForumInfoItem(this);
			item.title = getString(R.string.statistics);
			item.action = "STATISTICS";
			item.iconRes = R.drawable.ic_view_list_grey600_18dp;
			items.add(item);

			return items;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public final View setupChildView(ListObject cardItem, View convertView) {
			TextView title = convertView.findViewById(R.id.row_label);
			TextView value = convertView.findViewById(R.id.row_value);
			ImageView icon = convertView.findViewById(R.id.icon);
			ForumInfoItem item = (ForumInfoItem) cardItem;
			title.setText(item.title);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		public final class ForumCardHeader extends CardHeader {
			public String imageUrl;

			public ForumCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						// initCardHeader never sets imageUrl, so this icon is always hidden and
						// the header shows only the title.
						if (TextUtils.isEmpty(imageUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							try {
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
										.setOldController(imageView.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView cardHeader = view.findViewById(R.id.card_header_title);
					if (cardHeader != null) {
						cardHeader.setText(mTitle);
						if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
							cardHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							cardHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public final class ForumInfoItem extends DefaultListObject {
			public String action;
			public String title;
			public String value;
			public int iconRes;

			public ForumInfoItem(Card parent) {
				super(parent);
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject cardItem) {
						ForumInfoItem item = (ForumInfoItem) cardItem;
						// Only STATISTICS and PEOPLE are handled; any other action is ignored.
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							startActivity(intent);
						}
					}
				});
			}
		}

	}

	@Override
	public final boolean onClose() {
		// Returning false lets SearchView run its default close handling.
		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		// go to Search
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(intent);

		// Returning true marks the query as handled; collapsing closes the search field so it is
		// shut when the user comes back.
		searchItem.collapseActionView();
		return true;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to SearchView's default behaviour.
		return false;
	}

	/**
	 * Ends the server session off the UI thread, after the dialog handler has already cleared the
	 * local user and credentials.
	 */
	private final class SignOutTask extends BackgroundTask {

		private boolean signedOut;

		@Override
		protected final Object doInBackground() {
			// sign out
			signedOut = appContext.accountService.signOut(moduleId);
			// Once signOut returns, the session and cookies are dropped whatever it reported, so
			// the next LoadAccountTask finds no session and goes through signIn.
			appContext.accountService.session = null;
			appContext.accountService.sessionCookies = null;
			return null;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			try {
				ForumAccountFragment.this.isAdded();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

		}

		@Override
		protected final void onPreExecute() {

		}
	}

}
