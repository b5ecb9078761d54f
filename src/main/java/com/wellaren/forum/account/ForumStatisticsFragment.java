/*
 * Loads one forum module's statistics in the background and shows them as a list card, or shows an
 * empty view when nothing is available. onActivityCreated reads the module id, hides both views
 * and starts LoadStatisticsTask. That task fetches the data off the main thread, then builds a
 * StatisticsListCard from the non-null counts and fades out the progress bar. The refresh menu
 * item and activity results start the task again. The theme's PrimaryBgColor picks dark or light
 * layouts and colours for the fragment, the header title and the rows; any value other than "DARK"
 * counts as light.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticRow;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.AccountService;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	/**
	 * Set in onCreate; later callbacks, the task and the card classes all read the theme and
	 * services through it.
	 */
	protected ApplicationContext appContext;
	private LoadStatisticsTask statisticsTask;

	protected long moduleId;
	private ForumModule forumModule;

	private CardViewNative statisticsCard;

	private TextView emptyView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Must run before onCreateView and onActivityCreated, which both read appContext.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View v = null;
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			// Inflated with a null parent, so the root's layout params from the XML are not
			// applied.
			v = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			v = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return v;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong returns 0 when the key is missing, so the lookup then runs with module id
		// 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		forumModule = appContext.accountService.getModule(moduleId);

		// Looked up through the activity, so the card and empty view must already be in the
		// activity's view hierarchy when this callback runs.
		statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		statisticsTask = new LoadStatisticsTask();
		statisticsTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// set refresh menu Color style
		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			// A white contrast colour means the action bar is dark, so the white icon is used. A
			// bad colour string or a missing item ends up in the catch, and the icon stays as
			// inflated.
			if (ColorHelper.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE)
				refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
			else
				refreshMenu.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// only reload when no load is still running
			if (statisticsTask == null || statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
				statisticsTask = new LoadStatisticsTask();
				statisticsTask.execute();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads without checking the running task's status.
		if (requestCode == 111) {
			statisticsTask = new LoadStatisticsTask();
			statisticsTask.execute();
		}
	}
	
	/**
	 * A fade animation alone does not change the view's visibility, so the bar would show again
	 * after the animation ends; this listener sets it to GONE once the fade finishes.
	 */
	class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private final class LoadStatisticsTask extends BackgroundTask {

		/**
		 * Returns null if any step throws; onPostExecute treats null like a failed result.
		 */
		private AccountService.ServiceResult<ForumStatistics> loadStatistics() {
			AccountService.ServiceResult<ForumStatistics> result = null;
			try {
				// When the module has no statistics yet, prepareModule runs first, then
				// getStatistics reads them for the same id.
				if (forumModule.statistics == null) {
					appContext.accountService.prepareModule(moduleId);
				}
				result = appContext.accountService.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final void onPostExecute(Object resultObject) {
			AccountService.ServiceResult<ForumStatistics> result = (AccountService.ServiceResult<ForumStatistics>) resultObject;
			// A fragment that is no longer attached cannot resolve strings or reach its views, so
			// a late result is dropped.
			if (!isAdded())
				return;
			if (result != null && result.success && result.data != null) {
				// The default DecimalFormat uses the current locale's grouping, so a count of
				// 1234567 shows as "1,234,567" in an English locale.
				DecimalFormat myFormatter = new DecimalFormat();
				List<StatisticRow> statistics = new ArrayList<StatisticRow>();
				// Each count becomes a row only when it is non-null, in a fixed order. If only
				// totalPosts and totalOnline are set, the card has two rows.
				if (result.data.totalThreads != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.total_threads);
					r.value = myFormatter.format(result.data.totalThreads);
					statistics.add(r);
				}
				if (result.data.totalPosts != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.total_posts);
					r.value = myFormatter.format(result.data.totalPosts);
					statistics.add(r);
				}
				if (result.data.totalMembers != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.total_members);
					r.value = myFormatter.format(result.data.totalMembers);
					statistics.add(r);
				}
				if (result.data.activeMembers != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.active_members);
					r.value = myFormatter.format(result.data.activeMembers);
					statistics.add(r);
				}
				if (result.data.totalOnline != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.total_online);
					r.value = myFormatter.format(result.data.totalOnline);
					statistics.add(r);
				}
				if (result.data.guestOnline != null) {
					StatisticRow r = new StatisticRow();
					r.label = getString(R.string.guest_online);
					r.value = myFormatter.format(result.data.guestOnline);
					statistics.add(r);
				}
				// A successful result whose counts are all null still falls through to the empty
				// view.
				if (statistics.size() > 0) {
					StatisticsListCard forumCardContent = new StatisticsListCard(appContext);
					forumCardContent.rows = statistics;
					forumCardContent.init();
					// The first load installs the card with setCard. Later loads from refresh or
					// onActivityResult hand the new card to replaceCard, because a card is already set.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(forumCardContent);
					} else {
						statisticsCard.replaceCard(forumCardContent);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				String msg = null;
				// A toast appears only for a non-empty server message; a null result, for example
				// after an exception, shows just the empty view.
				if (result != null && result.message != null && result.message.length() > 0) {
					msg = result.message;
				}
				if (msg != null) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			}
			try {
				// The view can be gone by the time the result arrives; the null check skips the
				// fade, and the catch covers a missing progress bar or animation.
				if (getView() != null) {
					ProgressBar progress = getView().findViewById(R.id.progress);
					Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					fadeOut.setAnimationListener(new ProgressHideListener(progress));
					progress.startAnimation(fadeOut);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPreExecute() {
			try {
				// getView() can be null here; the resulting exception is logged, and the bar is
				// not shown.
				ProgressBar progress = getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

	}

	public final class StatisticsListCard extends CardWithList {
		/**
		 * Must be assigned before init(), because initChildren iterates it and a null list would
		 * throw.
		 */
		List<StatisticRow> rows;
		private List<ListObject> items;

		public StatisticsListCard(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader initCardHeader() {
			StatisticsHeaderCard headerCard = new StatisticsHeaderCard(mContext);
			headerCard.mTitle = getString(R.string.statistics);
			return headerCard;
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		protected final List<ListObject> initChildren() {
			// Rebuilt on every call, one item per row, with the same list icon on each.
			items = new ArrayList<ListObject>();
			for (StatisticRow row : rows) {
				StatisticRowItem item1 = new StatisticRowItem(this);
				item1.label = row.label;
				item1.value = row.value;
				item1.iconRes = R.drawable.ic_view_list_grey600_18dp;

				items.add(item1);
			}
			return items;
		}

		public final class StatisticRowItem extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticRowItem(Card parentCard) {
				super(parentCard);
				// Tapping a row shows its full value in a long toast; it uses the application
				// context, so it does not depend on the activity.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject cardItem) {
						StatisticRowItem item = (StatisticRowItem) cardItem;
						Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		public final class StatisticsHeaderCard extends CardHeader {
			/**
			 * An empty or null URL hides the header icon.
			 */
			public String iconUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view == null)
					return;

				SimpleDraweeView statisticsIcon = view.findViewById(R.id.card_header_ico);
				if (statisticsIcon != null) {
					if (TextUtils.isEmpty(iconUrl)) {
						statisticsIcon.setVisibility(View.GONE);
					} else {
						try {
							// Passing the old controller lets Fresco reuse the drawee's previous
							// controller when the header is bound again; failures in URI parsing
							// or the build are logged and the icon is left as it was.
							statisticsIcon.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
									.setTapToRetryEnabled(false)
									.setOldController(statisticsIcon.getController())
									.build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView statisticsTitle = view.findViewById(R.id.card_header_title);
				if (statisticsTitle != null) {
					statisticsTitle.setText(mTitle);
					// The title colour follows the same DARK/light theme split as the fragment's
					// layouts.
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						statisticsTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						statisticsTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}

		}

		@Override
		public final View setupChildView(ListObject cardItem, View view) {
			// These three ids are looked up without null checks, so both row layouts from
			// getChildLayoutId must contain them.
			TextView label = view.findViewById(R.id.row_label);
			TextView value = view.findViewById(R.id.row_value);
			ImageView icon = view.findViewById(R.id.icon);

			StatisticRowItem item = (StatisticRowItem) cardItem;

			label.setText(item.label);
			// Values over 20 characters are cut to their first 19 plus "...". A 25-character value
			// shows 19 characters and the ellipsis, while a 20-character value shows in full; the
			// full text is still available through the row's tap toast.
			if (item.value.length() > 20)
				value.setText(item.value.substring(0, 19) + "...");
			else
				value.setText(item.value);

			icon.setImageResource(item.iconRes);
			// The tint is a fixed colour with alpha 200 out of 255, so the icon is slightly
			// transparent.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			// Chosen per row layout, so a theme change takes effect only when the card's rows are
			// rebuilt.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}
	}
}
