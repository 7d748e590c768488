/*
 * Shows a daily set of five prays as swipeable pages with avatar tabs, a countdown to the next
 * local midnight and a progress bar of prays done, plus a sixth finish page once all five are
 * prayed. On view creation checkGetMy5 chooses between fetching through GetMy5 and just starting
 * the timer and updating progress from the list given to the constructor. GetMy5 first loads the
 * saved "my_five" prays, then downloads, sorts and saves the server list and rebuilds or refreshes
 * the adapter. Tapping pray marks the pray, bumps its count, updates progress, posts to the server
 * through ConnectionToServer and moves to the next page. The shared arrayPray list is read by the
 * adapter, the page listener and the progress logic, and is saved to the database on every pause.
 */
package com.velriza.my5;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.gc.materialdesign.views.ButtonRectangle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

@SuppressLint( { "ValidFragment", "deprecation", "DefaultLocale" })
public class My5FragmentPrays extends DialogFragment {

	private static final String				TAG						= "My5FragmentPrays";
	private TextView				textCountdown, textCountdownTitle;
	private LinearLayout			layoutCountdown;
	private ImageView				avatar;
	// textCountdownBig and textReward are bound only when the finish page is instantiated; until
	// then they stay null, which the timer's tick checks before writing.
	private TextView				textCountdownBig, textReward, name, datestamp, city, praysCount, buttonTranslate;
	private TextView				content, buttonComment;
	// The share and poll buttons live on the finish page and are assigned in instantiateItem;
	// buttonPray is reassigned by setView for every pray page built.
	private ButtonRectangle			buttonPray, buttonShare, pollYes, pollNo;
	private TextView				pollTitle, textPollYes, textPollNo;
	private ProgressBar				progressBar;
	// Async task references
	private ConnectionToServer		connToPray, connToRepray;
	// Poll state: what a second tap on either poll button does depends on which of these flags was
	// set by an earlier tap.
	private boolean					pollYesPressed, pollNoPressed;
	private CommentDBDataSource		commentDBDataSource;
	private UserDBDataSource		userDBDataSource;
	private PrayDBDataSource		prayDBDataSource;
	// Request code passed to startActivityForResult when opening the comments screen.
	private final int				PRAY_COMMENTS			= 200;
	// Milliseconds to wait after a pray before the pager moves to the next page.
	private final int				MY_DELAY				= 300;
	// My5 variables
	public static final String		YEAR_GET_MY_5			= "year_get_my_5";
	public static final String		DAY_GET_MY_5			= "day_get_my_5";
	// Prefixes only: checkAndShowPopupFinish appends the year, and for the day key also the day of
	// year.
	public static final String		YEAR_FINISH_MY_5		= "year_finish_my_5_";
	public static final String		DAY_FINISH_MY_5			= "day_finish_my_5_";
	// Shared list of the day's prays in page order; page i shows element i, and the adapter, the
	// page listener and the progress logic all index it directly.
	private ArrayList<Pray>			arrayPray;
	// Five pray pages plus the finish page.
	private final int				COUNT_CHECK_MY5			= 6;
	private ImageLoader				imageLoader;
	private Handler					mHandler;
	private My5PagerAdapter			adapter;
	private PagerSlidingTabStrip	tabs;
	private ViewPager				pager;
	// ProgressBar
	private PullToRefreshLayout		mPullToRefreshLayout;
	// Kept so a new fetch can cancel the one still running; the translate task and the timer are
	// kept so onDestroy can cancel them.
	private GetMy5					getMy5;
	private TranslatePray			translatePray;
	private CountDownTimer			countDownTimer;
	
	// The list may be null; onCreateView then builds no adapter and GetMy5 creates one later from
	// the database or the server.
	public My5FragmentPrays(ArrayList<Pray> arrayPray) {
		this.arrayPray = arrayPray;
	}
	
	// Only swaps the reference; pages change only after notifyAdapter or after a new adapter is
	// attached.
	public void setArrayMy5(ArrayList<Pray> arrayPray) {
		this.arrayPray = arrayPray;
	}
	
	// Both targets can be null before onCreateView has run; the adapter's override rebuilds the
	// tab views before the pager is told.
	public void notifyAdapter() {
		if(adapter != null)
			adapter.notifyDataSetChanged();
		if(tabs != null)
			tabs.notifyDataSetChanged();
	}
	
	// Returns false only when exactly five prays are held and the saved fetch day and year equal
	// today. Example: saved day 42 of 2026, today day 42 of 2026 and five prays gives false, so no
	// fetch; a null list or a list of four gives true. The default of day 1 of year 1 never
	// matches the current year, so a first run always fetches.
	private boolean checkGetMy5() {
		boolean getMy5 = true;
		if(arrayPray != null) {
			if(arrayPray == null || arrayPray.size() == 5) {
				final SharedPreferences prefs = My5Activity.getPrefs(getActivity());
				Calendar cal = Calendar.getInstance();
				int today = cal.get(Calendar.DAY_OF_YEAR);
				int year = cal.get(Calendar.YEAR);
				if(today == prefs.getInt(My5FragmentPrays.DAY_GET_MY_5, 1) && year == prefs.getInt(YEAR_GET_MY_5, 1))
					getMy5 = false;
			}
		}
		return getMy5;
	}
	
	// Cancels any fetch still running so only the newest one updates the views; forceRefresh is
	// passed on to the server request.
	private void getMy5(boolean forceRefresh) {
		if(getMy5 != null) {
			getMy5.cancel(true);
			getMy5 = null;
		}
		getMy5 = new GetMy5(forceRefresh);
		Connection.executeAsyncTask(getMy5);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Style for the dialog
		setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBaseTheme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Initialice imageloader
		if(getActivity() != null)
			imageLoader = new ImageLoader(getActivity().getApplicationContext());
		// Inflate view
		View rootView = inflater.inflate(R.layout.fragment_my_five, container, false);
		// Initialize handler
		mHandler = new Handler();
		// Inicialize variables
		tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		// Set style stripes
		tabs.setIndicatorColor(getResources().getColor(R.color.actionbar_background));
		tabs.setTabBackground(R.drawable.background_tab);
		// Initialice variables
		textCountdown = (TextView) rootView.findViewById(R.id.textCountdown);
		textCountdownTitle = (TextView) rootView.findViewById(R.id.textCountdownTitle);
		layoutCountdown = (LinearLayout) rootView.findViewById(R.id.layoutCountdown);
		mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		// Must run after mPullToRefreshLayout is found, since createProgressBar sets it up.
		createProgressBar();
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarPraysLeft);
		// Stays hidden until checkAndShowPopupFinish or GetMy5 shows it.
		progressBar.setVisibility(View.GONE);
		// Set pager adapter
		if(arrayPray != null) {
			adapter = new My5PagerAdapter();
			pager.setAdapter(adapter);
			tabs.setViewPager(pager);
			// Called after setViewPager here and wherever an adapter is attached; ViewPager keeps
			// a single listener set this way, so the last call decides which listener is active.
			setPagerAdapter();
		}
		return rootView;
	}
	
	private void createProgressBar() {
		// Sets up pull-to-refresh with a 0.75 scroll distance; its header then serves as the
		// refresh indicator that GetMy5 turns on and off.
		ActionBarPullToRefresh.from(getActivity()).options(Options.create().scrollDistance(.75f).build()).setup(mPullToRefreshLayout);
		DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
		headerTransformer.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(R.color.white));
		headerTransformer.setProgressBarColor(getResources().getColor(R.color.actionbar_background));
		// getDimension returns pixels as a float, truncated here to whole pixels.
		int height = (int) getResources().getDimension(R.dimen.progres_bar_height);
		headerTransformer.setProgressBarHeight(height);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// When a fetch is needed, GetMy5's onPreExecute itself starts the timer and updates
		// progress; otherwise both run here with showDialog false, so nothing is stored or logged.
		if(checkGetMy5())
			getMy5(false);
		else {
			setTimer();
			checkAndShowPopupFinish(arrayPray, false);
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Logs the screen event only when the fragment becomes visible, not when it is hidden.
		if(isVisibleToUser) {
			Amplitude.logEvent("My Five Screen");
		}
	}
	
	// Saves the held prays under the "my_five" category, including the checked and prayed flags
	// changed on this screen; called from onPause. A null or empty list or a detached fragment
	// skips saving.
	public void dismissDialog() {
		if(arrayPray != null && !arrayPray.isEmpty()) {
			if(getActivity() != null) {
				// Instance prayDBDataSource
				if(prayDBDataSource == null)
					prayDBDataSource = new PrayDBDataSource(getActivity().getApplicationContext());
				// Instance userDBDataSource
				if(userDBDataSource == null)
					userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());
				// Instance commentDBDataSource
				if(commentDBDataSource == null)
					commentDBDataSource = new CommentDBDataSource(getActivity().getApplicationContext());
				// All three sources are opened because savePrays takes the user and comment
				// sources too; the finally block closes them even when opening or saving fails.
				try {
					// Save prays
					userDBDataSource.open();
					prayDBDataSource.open();
					commentDBDataSource.open();
					prayDBDataSource.savePrays(arrayPray, userDBDataSource, commentDBDataSource, "my_five");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					userDBDataSource.close();
					commentDBDataSource.close();
					prayDBDataSource.close();
				}
			}
		}
	}
	
	private void setPagerAdapter() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int	position	= 0;
			
			@Override
			public void onPageSelected(int position) {
				tabs.customPageScrollStateChanged(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Fires for the page at the left edge during a swipe and when it settles, so the
				// tab's red dot is hidden and the pray is marked checked as soon as its page is
				// shown. The strip's first child is the layout holding one tab view per page.
				tabs.customPageScrolled(position, positionOffset, positionOffsetPixels);
				LinearLayout view = (LinearLayout) tabs.getChildAt(0);
				if(view != null) {
					if(view.getChildAt(position) != null) {
						ImageView bolaRoja = (ImageView) view.getChildAt(position).findViewById(R.id.redBall);
						if(bolaRoja != null) {
							bolaRoja.setVisibility(View.INVISIBLE);
						}
						if(arrayPray != null) {
							if(!arrayPray.isEmpty()) {
								// Position 5 is the finish page and has no pray, so the bounds
								// check keeps it from indexing past the list.
								if(position < arrayPray.size()) {
									if(arrayPray.get(position) != null) {
										arrayPray.get(position).setMy_five_checked(true);
									}
								}
							}
						}
					}
				}
				// The last page is the finished My5 page
				if(position == 5) {
					// The finish page has its own large countdown, so the small countdown and the
					// tabs are hidden there.
					layoutCountdown.setVisibility(View.GONE);
					tabs.setVisibility(View.GONE);
				}
				else {
					layoutCountdown.setVisibility(View.VISIBLE);
					tabs.setVisibility(View.VISIBLE);
				}
				this.position = position;
			}
			
			@Override
			public void onPageScrollStateChanged(int position) {
				tabs.customPageSelected(position);
			}
			
		});
	}
	
	@SuppressLint("NewApi")
	private void setView(View view, final Pray pray, int position) {
		if(pray != null) {
			// Image loader
			if(imageLoader == null && getActivity() != null)
				imageLoader = new ImageLoader(getActivity().getApplicationContext());
			// TextView
			content = (TextView) view.findViewById(R.id.Pray);
			name = (TextView) view.findViewById(R.id.textName);
			datestamp = (TextView) view.findViewById(R.id.txtDatestamp);
			city = (TextView) view.findViewById(R.id.textCity);
			avatar = (ImageView) view.findViewById(R.id.imageAvatar);
			buttonPray = (ButtonRectangle) view.findViewById(R.id.btnPrayRepray);
			praysCount = (TextView) view.findViewById(R.id.txtCountPrays);
			buttonComment = (TextView) view.findViewById(R.id.buttonComment);
			buttonTranslate = (TextView) view.findViewById(R.id.buttonTranslate);
			// Set translate button if get pray into other language
			buttonTranslate.setVisibility(View.GONE);
			// Shown only when the pray's language differs from the first two characters of the
			// default locale, e.g. a pray in "es" on a device with locale "en_US" gives "en", so
			// the button shows.
			if(pray.getLanguage() != null) {
				if(!pray.getLanguage().equals(Locale.getDefault().toString().substring(0, 2))) {
					buttonTranslate.setVisibility(View.VISIBLE);
				}
			}
			// Set comments button
			buttonComment.setVisibility(View.VISIBLE);
			// The count both selects the plural form and fills the format argument.
			buttonComment.setText(getResources().getQuantityString(R.plurals.countComments, pray.getComments_count(), pray.getComments_count()));
			// Set texts view
			content.setText(pray.getContent());
			name.setText(pray.getUser().getName());
			city.setText(Utils.getPlace(pray.getUser().getCity(), pray.getUser().getState(), pray.getUser().getCountry()));
			imageLoader.DisplayImage(pray.getUser().getAvatar(), avatar);
			praysCount.setText(Integer.toString(pray.getPrays_count()));
			// While praying is still possible the comment button is hidden; it appears after
			// praying, here for prays already prayed and in the click handler for new ones.
			if(pray.isCan_pray()) {
				buttonPray.setEnabled(true);
				buttonComment.setVisibility(View.GONE);
				buttonPray.setTextColor(getResources().getColor(R.color.black));
			}
			else {
				buttonPray.setEnabled(false);
				buttonPray.setTextColor(getResources().getColor(R.color.gray_text));
			}
			// Datestamp
			try {
				// Inside a try so a datestamp that cannot be formatted leaves the field as
				// inflated.
				datestamp.setText(Utils.getDatestamp(getActivity().getApplicationContext(), pray.getDatestamp()));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Set on click button pray
			final ButtonRectangle buttonPrayFinal = buttonPray;
			final TextView buttonCommentFinal = buttonComment;
			final TextView praysCountFinal = praysCount;
			final TextView buttonTranslateFinal = buttonTranslate;
			final TextView textViewContentFinal = content;
			buttonPray.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.clearAnimation();
					if(buttonPrayFinal != null) {
						// Setting can_pray to false right away makes further taps on this page do
						// nothing.
						if(pray.isCan_pray()) {
							buttonCommentFinal.setVisibility(View.VISIBLE);
							buttonPrayFinal.setEnabled(false);
							buttonPrayFinal.setTextColor(getResources().getColor(R.color.gray_text));
							pray.setCan_pray(false);
							// Increment pray count
							try {
								// Only the local count is raised; the server learns of the pray
								// through ConnectionToServer.
								int praysIncremented = pray.getPrays_count() + 1;
								pray.setPrays_count(praysIncremented);
								praysCountFinal.setText(Integer.toString(praysIncremented));
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							// Log event
							JSONObject eventProperties = new JSONObject();
							try {
								// The event property named "Search" carries the pray id.
								eventProperties.put("Search", Long.toString(pray.getId()));
							}
							catch(Exception e) {
							}
							Amplitude.logEvent("Prays", eventProperties);
							// User variables
							boolean sameCountry = false;
							boolean man = false;
							boolean woman = false;
							try {
								if(pray.getUser() != null) {
									User user = ((BaseActivity) getActivity()).getUserMe();
									if(user != null) {
										if(user.getCountry() != null && pray.getUser().getCountry() != null)
											sameCountry = user.getCountry().toLowerCase(Locale.getDefault()).equals(pray.getUser().getCountry().toLowerCase(Locale.getDefault()));
										if(pray.getUser().getGender() != null)
											man = pray.getUser().getGender().toLowerCase(Locale.getDefault()).equals("m");
										if(pray.getUser().getGender() != null)
											woman = pray.getUser().getGender().toLowerCase(Locale.getDefault()).equals("f");
									}
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							// Check if My5 is finished
							boolean finishedMy5 = checkAndShowPopupFinish(arrayPray, true);
							// Connect to server
							connToPray = new ConnectionToServer(finishedMy5, sameCountry, man, woman);
							// Each tap replaces connToPray, so onDestroy can cancel only the
							// latest. The task reads the endpoint as uri[0] and the pray id as
							// uri[1].
							Connection.executeAsyncTask(connToPray, "https://api.prayapp.example/pray/pray", Long.toString(pray.getId()));
							// Set new current item
							mHandler.postDelayed(new Runnable() {
								public void run() {
									try {
										pager.setCurrentItem(pager.getCurrentItem() + 1, true);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}, MY_DELAY);
						}
					}
				}
			});
			// Click button comment
			buttonComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(), PrayCommentsActivity.class);
						intent.putExtra("connectOnStart", false);
						intent.putExtra("pray", pray);
						// Opens the comments screen for this pray without connecting on start.
						startActivityForResult(intent, PRAY_COMMENTS);
						Amplitude.logEvent("Tap on comment Pray");
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Set OnClickListener to button translate
			buttonTranslate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts a new task; the field keeps only the latest, which onDestroy
					// cancels.
					translatePray = new TranslatePray(pray, textViewContentFinal, buttonTranslateFinal);
					Connection.executeAsyncTask(translatePray);
				}
			});
		}
	}
	
	// Counts down to the next local midnight: one day is added and the hour, minute and second are
	// zeroed. At 22:30:15 the difference is about 5,385,000 ms, shown as 01:29:45.
	private void setTimer() {
		textCountdown.setTextColor(getResources().getColor(R.color.actionbar_background));
		textCountdownTitle.setText(getString(R.string.countdown_my_five_title_start));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		long timeInit = cal.getTimeInMillis();
		long timeNow = System.currentTimeMillis();
		long differences = timeInit - timeNow;
		
		// Cancels the previous timer so repeated calls from onViewCreated and GetMy5 do not run
		// two timers at once.
		if(countDownTimer != null)
			countDownTimer.cancel();
		countDownTimer = new CountDownTimer(differences, 1000) {
			public void onTick(long millisUntilFinished) {
				// From whole seconds, hours are seconds/3600 mod 24, minutes (seconds/60) mod 60
				// and seconds mod 60. Example: 5,385,000 ms is 5385 s, 89 minutes, so 01:29:45.
				String time = String.format("%02d:%02d:%02d", (int) (((millisUntilFinished / 1000) / 60) / 60) % 24, (int) (((millisUntilFinished / 1000) / 60) % 60),
						(int) (millisUntilFinished / 1000) % 60);
				textCountdown.setText(time);
				if(textCountdownBig != null)
					textCountdownBig.setText(time);
			}
			
			// At midnight the title switches to its end text and a forced fetch starts, which in
			// turn restarts the timer from its onPreExecute.
			public void onFinish() {
				// Set texts
				textCountdown.setTextColor(getResources().getColor(R.color.black));
				textCountdownTitle.setText(getString(R.string.countdown_my_five_title_end));
				getMy5(true);
			}
		}.start();
	}
	
	// Counts prays that can no longer be prayed and animates the bar to that share of five.
	// Example: two prayed gives praysDone 3, then 60, then 100 - 60 = 40 percent; none prayed
	// stays 0. Returns true only when exactly five are prayed.
	private boolean checkAndShowPopupFinish(ArrayList<Pray> array, boolean showDialog) {
		boolean finishMy5 = false;
		if(array != null) {
			if(getActivity() != null) {
				double count = 0;
				for(Pray pray : array)
					if(!pray.isCan_pray())
						count++;
				double countPraysLeft = 5;
				double praysDone = countPraysLeft - count;
				double newProgress = 0;
				if(count != 0) {
					newProgress = (praysDone / 5) * 100;
					newProgress = 100 - newProgress;
				}
				setProgressBarVisibilityPray(true);
				setProgressBarAnimation(((int) newProgress));
				// On finishing, the adapter grows to six pages so the finish page becomes
				// reachable, and the tab strip's last tab is removed.
				if(count == 5) {
					finishMy5 = true;
					textCountdown.setTextColor(getResources().getColor(R.color.black));
					textCountdownTitle.setText(getString(R.string.countdown_my_five_title_end));
					adapter.setCount(COUNT_CHECK_MY5);
					tabs.removeLastTab();
					if(showDialog) {
						SharedPreferences prefs = My5Activity.getPrefs(getActivity());
						// The keys are prefixes with the numbers appended, e.g. "day_finish_my_5_"
						// + "2026_42" on day 42 of 2026 and "year_finish_my_5_" + 2026.
						Calendar cal = Calendar.getInstance();
						// commit writes the flags synchronously before the event is logged.
						prefs.edit().putBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + cal.get(Calendar.YEAR) + "_" + cal.get(Calendar.DAY_OF_YEAR), true).putBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + cal.get(Calendar.YEAR), true).commit();
						Amplitude.logEvent("Finished My5");
					}
				}
			}
		}
		return finishMy5;
	}
	
	public void setProgressBarVisibilityPray(boolean visible) {
		if(progressBar != null) {
			if(visible)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.GONE);
		}
	}
	
	// Animates from the bar's current progress to the new value over 600 ms, so repeated calls
	// start from wherever the bar is.
	public void setProgressBarAnimation(int newProgress) {
		if(progressBar != null) {
			ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), newProgress);
			progressBarAnimation.setDuration(600);
			progressBar.startAnimation(progressBarAnimation);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels the running tasks and the timer so their callbacks do not touch this fragment's
		// views after it is destroyed.
		if(connToPray != null)
			connToPray.cancel(true);
		if(connToRepray != null)
			connToRepray.cancel(true);
		if(translatePray != null)
			translatePray.cancel(true);
		if(countDownTimer != null)
			countDownTimer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Saving on every pause keeps the checked and prayed flags across restarts.
		dismissDialog();
		super.onPause();
	}
	
	// count starts at 5, one page per pray. setCount(6) adds the finish page at index
	// finalPosition. AVATARS and customViews are sized 6, so index 5 stays in range.
	public class My5PagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TabCustomViewProvider {
		
		private final int	finalPosition	= 5;
		private int			count			= finalPosition;
		/**
		 * Avatar addresses indexed by page, read by createImageView.
		 */
		private final String[]	AVATARS			= new String[finalPosition + 1];
		/**
		 * Tab views indexed by page, handed to the tab strip through getPageTabCustomView.
		 */
		private final View[]	customViews		= new View[AVATARS.length];
		
		public My5PagerAdapter() {
			// Builds the tab views at once, so arrayPray must already be set; failures inside
			// createImageView leave null entries.
			initiateImages();
		}
		
		/**
		 * This method will create a view that will be used by the pagerSlidingTabStrip as a 'Tab'
		 * 
		 * @param position
		 *           position of the tab
		 * @return the View, or null if it could not be created
		 */
		private View createImageView(int position) {
			// The finish tab is inflated but kept GONE. A pray tab shows the author's avatar and a
			// red dot until its pray is marked checked. Any exception, such as a detached fragment
			// or a position past the list, returns null.
			View view = null;
			try {
				if(position == finalPosition) {
					view = View.inflate(getActivity().getApplicationContext(), R.layout.view_tab_my_five, null);
					view.setVisibility(View.GONE);
				}
				else {
					view = View.inflate(getActivity().getApplicationContext(), R.layout.view_tab_my_five, null);
					ImageView imageViewAvatar = (ImageView) view.findViewById(R.id.myFiveAvatar);
					if(imageLoader != null)
						imageLoader.DisplayImage(AVATARS[position], imageViewAvatar);
					ImageView bolaRoja = (ImageView) view.findViewById(R.id.redBall);
					if(arrayPray.get(position).isMy_five_checked())
						bolaRoja.setVisibility(View.INVISIBLE);
					else
						bolaRoja.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				return null;
			}
			return view;
		}
		
		public void setCount(int count) {
			// Goes through the overridden notifyDataSetChanged, so tab views are rebuilt for the
			// new count; raising the count to six builds the finish tab.
			this.count = count;
			notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds one tab view per page. A page whose pray or user is null or missing keeps
		 * whatever view it held before.
		 */
		private void initiateImages() {
			// Loops only to getCount, so the finish tab view is built only after setCount(6).
			for(int i = 0; i < getCount(); i++)
				if(i == finalPosition)
					customViews[i] = createImageView(i);
				else {
					if(arrayPray != null) {
						if(i < arrayPray.size()) {
							if(arrayPray.get(i) != null) {
								if(arrayPray.get(i).getUser() != null) {
									AVATARS[i] = arrayPray.get(i).getUser().getAvatar();
									customViews[i] = createImageView(i);
								}
							}
						}
					}
				}
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Tab views are rebuilt before the pager is told, so they are ready when it re-reads
			// the adapter.
			initiateImages();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public View getPageTabCustomView(int position) {
			return customViews[position];
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Always POSITION_NONE, so every notifyDataSetChanged makes the pager destroy and
			// recreate its pages, rebinding them to the current arrayPray.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The finish page builds the share and poll views; a pray page is built only when its
			// pray and author exist, otherwise null is returned and nothing is added.
			View view = null;
			if(position == finalPosition) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_finish_my5, container, false);
				// Declare buttons
				buttonShare = (ButtonRectangle) view.findViewById(R.id.buttonShare);
				pollTitle = (TextView) view.findViewById(R.id.rewardButtonTitle);
				pollYes = (ButtonRectangle) view.findViewById(R.id.rewardButtonYes);
				pollNo = (ButtonRectangle) view.findViewById(R.id.rewardButtonNo);
				textPollYes = (TextView) view.findViewById(R.id.textPollYes);
				textPollNo = (TextView) view.findViewById(R.id.textPollNo);
				// Set OnClicks Listener
				buttonShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startActivity(Utils.getShareIntent(getString(R.string.shareText), getString(R.string.shareSubject), getString(R.string.share)));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Set poll buttons
				pollYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!pollYesPressed) {
							pollTitle.setText(getString(R.string.pollYesTitle));
							textPollYes.setText(getString(R.string.pollYesYes));
							textPollNo.setText(getString(R.string.pollYesNo));
						}
						else {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velriza.my5")));
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							pollYes.setVisibility(View.INVISIBLE);
							pollNo.setVisibility(View.INVISIBLE);
							pollTitle.setText(getString(R.string.thanks));
						}
						if(pollNoPressed) {
							startActivity(Intent.createChooser(Utils.getSendEmailIntent(getString(R.string.infoMail), getString(R.string.reviewApp)), getString(R.string.sendBy)));
							pollYes.setVisibility(View.INVISIBLE);
							pollNo.setVisibility(View.INVISIBLE);
							pollTitle.setText(getString(R.string.thanks));
						}
						pollYesPressed = true;
					}
				});
				pollNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!pollNoPressed) {
							pollTitle.setText(getString(R.string.pollNoTitle));
							textPollYes.setText(getString(R.string.pollNoYes));
							textPollNo.setText(getString(R.string.pollNoNo));
						}
						else {
							pollYes.setVisibility(View.INVISIBLE);
							pollNo.setVisibility(View.INVISIBLE);
							pollTitle.setText(getString(R.string.thanks));
						}
						if(pollYesPressed) {
							pollYes.setVisibility(View.INVISIBLE);
							pollNo.setVisibility(View.INVISIBLE);
							pollTitle.setText(getString(R.string.thanks));
						}
						pollNoPressed = true;
					}
				});
				// Textview countdown
				textCountdownBig = (TextView) view.findViewById(R.id.textCountdownBig);
				textReward = (TextView) view.findViewById(R.id.alertDialogFinishedMessage);
				// The code point becomes a one-character string that fills the format placeholder
				// of the reward message.
				String emoji = new String(Character.toChars(0x2764));
				textReward.setText(String.format(getString(R.string.my_five_popup_graph), emoji));
				// Add view to the container
				container.addView(view, 0);
			}
			else {
				if(getActivity() != null) {
					if(arrayPray != null) {
						if(position < arrayPray.size()) {
							if(arrayPray.get(position) != null) {
								if(arrayPray.get(position).getUser() != null) {
									view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_my_five, container, false);
									setView(view, arrayPray.get(position), position);
									// Add view to the container
									container.addView(view, 0);
								}
							}
						}
					}
				}
			}
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Pages are the views themselves, so the object handed back by instantiateItem is
			// removed directly; isViewFromObject compares by identity.
			container.removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
		
	}
	
	// Translate Pray
	private class TranslatePray extends AsyncTask<String, Void, String> {
		
		/**
		 * The pray whose content is replaced, and the page views to update when the translation
		 * arrives.
		 */
		private Pray		pray;
		private TextView	textViewContentFinal, buttonTranslateFinal;
		private ProgressDialog progressDialog;
		
		public TranslatePray(Pray pray, TextView textViewContent, TextView buttonTranslate) {
			this.pray = pray;
			textViewContentFinal = textViewContent;
			buttonTranslateFinal = buttonTranslate;
		}
		
		@Override
		protected void onPreExecute() {
			if(getActivity() != null) {
				// A non-cancelable dialog blocks the screen while the translation is fetched; it
				// is skipped when no activity is attached.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.translating));
				progressDialog.setCancelable(false);
				try {
					progressDialog.show();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String data = null;
			// Asks for a translation into the first two characters of the default locale; returns
			// the "translation" field, or null on any failure or when the field is missing.
			String url = "https://api.prayapp.example/pray/" + pray.getId() + "/translate" + "?to=" + Locale.getDefault().toString().substring(0, 2);
			try {
				String result = Connection.getURLContent(url, null);
				if(result != null) {
					JSONObject jresult = new JSONObject(result);
					if(jresult.has("translation")) {
						data = jresult.getString("translation");
					}
				}
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Pregress dialog
			try {
				// In a try because the dialog is null when onPreExecute found no activity.
				progressDialog.dismiss();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Set result translate
			if(result != null) {
				if(buttonTranslate != null) {
					if(pray != null) {
						buttonTranslateFinal.setVisibility(View.GONE);
						// The Pray object in arrayPray now holds the translated text, so later
						// page rebuilds show the translation and the translate button disappears.
						pray.setContent(result);
						textViewContentFinal.setText(pray.getContent());
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private class GetMy5 extends AsyncTask<String, Void, ArrayList<Pray>> {
		
		/**
		 * Passed to the server so it can rebuild the set; true only when the midnight timer fires.
		 */
		private boolean	forceRefresh;
		
		public GetMy5(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread: turns on the pull-to-refresh spinner and the bar before the
			// download.
			mPullToRefreshLayout.setRefreshing(true);
			progressBar.setVisibility(View.VISIBLE);
			// Instance prayDBDataSource
			if(prayDBDataSource == null)
				prayDBDataSource = new PrayDBDataSource(getActivity().getApplicationContext());
			// Instance userDBDataSource
			if(userDBDataSource == null)
				userDBDataSource = new UserDBDataSource(getActivity().getApplicationContext());
			// Instance commentDBDataSource
			if(commentDBDataSource == null)
				commentDBDataSource = new CommentDBDataSource(getActivity().getApplicationContext());
			try {
				boolean doIt = false;
				if(arrayPray == null)
					doIt = true;
				else {
					if(arrayPray != null && arrayPray.size() != 5)
						doIt = true;
				}
				// When no set of five is held, the saved "my_five" prays are read here on the UI
				// thread and, if any exist, shown at once through a new adapter.
				if(doIt) {
					// Get saved prays if exists
					userDBDataSource.open();
					prayDBDataSource.open();
					commentDBDataSource.open();
					ArrayList<Pray> array = prayDBDataSource.getAllPrays(userDBDataSource, commentDBDataSource, "my_five", null);
					userDBDataSource.close();
					commentDBDataSource.close();
					prayDBDataSource.close();
					// If there are saved prays
					if(array != null && !array.isEmpty()) {
						progressBar.setVisibility(View.GONE);
						setArrayMy5(array);
						adapter = new My5PagerAdapter();
						pager.setAdapter(adapter);
						tabs.setViewPager(pager);
						setPagerAdapter();
					}
				}
				// Set TimerView and populate
				setTimer();
				// Popup check
				checkAndShowPopupFinish(arrayPray, false);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Pray> doInBackground(String... arg0) {
			ArrayList<Pray> data = null;
			try {
				SharedPreferences prefs = My5Activity.getPrefs(getActivity());
				// The request carries the saved token, the force flag, the device time zone id and
				// the two-letter language.
				String url = "https://api.prayapp.example/user/myfive?token=" + prefs.getString("Token", "") + "&force_refresh=" + forceRefresh + "&timezone="
						+ TimeZone.getDefault().getID() + "&language=" + Locale.getDefault().toString().substring(0, 2);
				String result = Connection.getURLContent(url, null);
				Gson gson = new GsonBuilder().create();
				JsonParser jParser = new JsonParser();
				// A null or non-array response throws inside this try, so the task returns null
				// and nothing is changed.
				JsonElement jData = jParser.parse(result);
				JsonArray jObjectArray = jData.getAsJsonArray();
				data = gson.fromJson(jObjectArray, new TypeToken<List<Pray>>() {
				}.getType());
				// Sorted by timestamp so page order stays stable between the saved and downloaded
				// lists.
				Pray.sortArraListTimestamp(data);
				
				try {
					// Save prays on database
					userDBDataSource.open();
					prayDBDataSource.open();
					commentDBDataSource.open();
					if(data != null && !data.isEmpty()) {
						if(arrayPray != null && !arrayPray.isEmpty())
							if(data.get(0).getId() != arrayPray.get(0).getId()) {
								prayDBDataSource.deleteAllPrays("my_five");
								prefs.edit().putBoolean("prayedTodayMy5", false).commit();
							}
						int count = 0;
						for(int i = 0; i < data.size(); i++)
							if(!data.get(i).isCan_pray())
								count++;
						// Marks the day as fully prayed when all five downloaded prays can no
						// longer be prayed.
						if(count == 5)
							prefs.edit().putBoolean("prayedTodayMy5", true).commit();
						prayDBDataSource.savePrays(data, userDBDataSource, commentDBDataSource, "my_five");
					}
					Calendar cal = Calendar.getInstance();
					// Records today as fetched even when the list is empty, so checkGetMy5 skips a
					// second fetch today once five prays are held.
					prefs.edit().putInt(My5FragmentPrays.DAY_GET_MY_5, cal.get(Calendar.DAY_OF_YEAR)).putInt(My5FragmentPrays.YEAR_GET_MY_5, cal.get(Calendar.YEAR)).commit();
				}
				catch(Exception e1) {
					e1.printStackTrace();
				}
				finally {
					userDBDataSource.close();
					commentDBDataSource.close();
					prayDBDataSource.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				data = null;
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Pray> result) {
			mPullToRefreshLayout.setRefreshing(false);
			progressBar.setVisibility(View.GONE);
			if(result != null) {
				try {
					// Only a list of exactly five is applied. If five were already held, the
					// adapter is kept and its pages recreated; otherwise a new adapter is attached
					// and the listener set again.
					if(result.size() == 5) {
						if(arrayPray != null && (arrayPray == null || arrayPray.size() == 5)) {
							setArrayMy5(result);
							notifyAdapter();
							checkAndShowPopupFinish(result, false);
						}
						else {
							setArrayMy5(result);
							adapter = new My5PagerAdapter();
							pager.setAdapter(adapter);
							tabs.setViewPager(pager);
							setPagerAdapter();
							checkAndShowPopupFinish(result, false);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private class ProgressBarAnimation extends Animation {
		private ProgressBar	progressBar;
		private float		from, to;
		
		public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
			this.progressBar = progressBar;
			this.from = from;
			this.to = to;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Linear step between the two values, e.g. from 20 to 60 at time 0.5 gives 40.
			float value = from + (to - from) * interpolatedTime;
			progressBar.setProgress((int) value);
		}
		
		public void setProgress(float from, float to) {
			this.from = from;
			this.to = to;
		}
		
	}
	
	public interface ReadMy5DialogListener {
		/**
		 * Callback receiving the list of prays.
		 */
		public void onFinishReadMy5Dialog(ArrayList<Pray> arrayPray);
	}
	
	//////////////////////////////////////////////////////
	// ASYNC TASK CLASS
	//////////////////////////////////////////////////////
	private class ConnectionToServer extends AsyncTask<String, Void, String> {
		
		private boolean	finishedMy5, sameCountry, man, woman;
		
		public ConnectionToServer(boolean finishedMy5, boolean sameCountry, boolean man, boolean woman) {
			super();
			this.finishedMy5 = finishedMy5;
			this.man = man;
			this.sameCountry = sameCountry;
			this.woman = woman;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... uri) {
			String result = null;
			// Enter pray on the activity
			try {
				((BaseActivity) getActivity()).enterPray(finishedMy5, sameCountry, man, woman);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			try {
				SharedPreferences prefs = My5Activity.getPrefs(getActivity());
				HashMap<String, String> data = new HashMap<>();
				data.put("token", prefs.getString("Token", null));
				data.put("pray_id", uri[1]);
				// Posts the token and the pray id; the result is an empty string on success and
				// null when the post throws, and onPostExecute does not use it.
				Connection.postMethod(uri[0], data, "POST", prefs);
				result = "";
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
