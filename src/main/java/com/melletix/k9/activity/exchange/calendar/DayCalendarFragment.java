/*
 * Shows a day-style calendar for one account in a ViewSwitcher that holds two DayCalendarView
 * pages, sliding to the other page when a requested time falls outside the visible range. Go-to
 * and refresh events from CalendarController arrive through handleEvent, and sync progress from
 * the account's EasCalendarController arrives through an ActionsListener; both reload events, and
 * the sync callbacks also drive an action-bar spinner. onCreate must run before onCreateView,
 * because installing the view factory builds both pages from the fragment's time and the
 * EventLoader. onResume starts the loader thread and onPause stops it. Menu items open other
 * calendar views at a chosen time or start a folder sync.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasCalendarController;
import com.melletix.k9.mail.exchange.calendar.CalendarController;
import com.melletix.k9.mail.exchange.calendar.EventLoader;
import com.melletix.k9.mail.exchange.calendar.Utils;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import java.util.Formatter;
import java.util.Locale;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;

/**
 * As the ViewFactory, makeView supplies both switcher pages; as the EventHandler, it gets only the
 * event types allowed by getEventMask.
 */
public class DayCalendarFragment extends SherlockFragment implements
		ViewSwitcher.ViewFactory, CalendarController.EventHandler {

    /**
     * account and messageActivity are set only by the four-argument constructor, so the
     * no-argument constructor leaves both null.
     */
    private Account account;
    private MessageListActivity messageActivity;

	/**
	 * Static and shared by every instance, so formatDateRange clears it and formats only while
	 * holding its lock.
	 */
	private static StringBuilder formatBuilder = new StringBuilder(50);
	// Filled in by the formatter
	private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

	protected ViewSwitcher viewSwitcher;
	EventLoader eventLoader;
	/**
	 * The selected time: set by a constructor, updated by setTime while no switcher exists and by
	 * menu handling, and read by makeView to seed each new page.
	 */
	Time time = new Time();
	// Make sure we are configured for the current time
	final Runnable updateTimezoneTask = new Runnable() {
		public void run() {
			if (isAdded()) {
				String tz = Utils.getTimeZone(getActivity(), updateTimezoneTask);
				time.timezone = tz;
				time.normalize(true);
			}
		};
	};

	protected TextView monthName;
	private View trialBar;
	/**
	 * A value of 1 marks the day menu icon and gives a full-date title; values above 1 drop the
	 * day of month from the title. The day item does nothing at 1 and the week item does nothing
	 * at 7.
	 */
	private int viewType;

	protected Animation slideLeftIn;
	protected Animation slideLeftOut;
	protected Animation slideRightIn;
	protected Animation slideRightOut;

	private LinearLayout progressLayout;
	ImageView progressImage;
	/**
	 * Written by setLoading; onCreateOptionsMenu reads it to restore the spinner, and the progress
	 * click reads it to avoid starting a second sync.
	 */
	boolean loading;
    private Animation spinnerAnimation;
    MenuItem checkCalendarItem;
    private ActionsListener actionsListener;

	private EasCalendarController controller;

    /**
     * A timeMillis of 0 means the current moment.
     */
    public DayCalendarFragment(MessageListActivity activity, Account account, long timeMillis, int viewType) {
        this.account = account;
        messageActivity = activity;
		this.viewType = viewType;
		if (timeMillis == 0L) {
			time.setToNow();
		} else {
			time.set(timeMillis);
		}
	}

	public DayCalendarFragment() {
		super();
		time.setToNow();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		FragmentActivity activity = getActivity();
		slideLeftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(activity, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_right_out);

		eventLoader = new EventLoader(activity);

		// Keeps this instance across configuration changes, so values set by the four-argument
		// constructor survive.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = (View) inflater.inflate(R.layout.exchange_calendar_day_view, null);

		monthName = (TextView) view.findViewById(R.id.month_name);
		viewSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		// Installing the factory makes the switcher call makeView for both pages right away, which
		// needs eventLoader from onCreate.
		viewSwitcher.setFactory(this);
		View v = viewSwitcher.getCurrentView();
		v.requestFocus();
		DayCalendarView dcv = (DayCalendarView) viewSwitcher.getCurrentView();
		dcv.updateTitle();
		trialBar = (ViewGroup) view.findViewById(R.id.exchange_trial_bar);
		updateTitle(time);

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener registered here is removed in onDetach; each callback hops to the UI thread
		// with runOnUiThread before touching views.
		controller = K9.app.getEasCalendarController(account);
		MessageListActivity activity = (MessageListActivity) getActivity();
		actionsListener = new ActionsListener() {
			// While true, onFolderStatsUpdated stops the spinner without reloading; onCancelled
			// sets it and onFinished clears it.
			boolean syncInProgress = false;
			
			@Override
			public void onCancelled() {
				syncInProgress = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLoading(true);
					}
				});
			}
			
			@Override
			public void onFinished() {
				syncInProgress = false;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLoading(false);
                        refresh();
					}
				});
                
			}
			
			@Override
			public void onFolderSyncStarted(Account account, final String _folderName) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							setLoading(true);
						}
					}
				});
			}
			
			@Override
			public void onFolderStatsUpdated(Account account, final String _folderName, int unreadMessageCount, int flaggedMessageCount) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (isAdded()) {
							setLoading(false);
							if (!syncInProgress) refresh();
						}
					}
				});
			}
			
			@Override
			public void onFolderRenamed(Account account, String from, String to) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							setLoading(false);
						}
					}
				});
			}
		};
		controller.addListener(actionsListener);
		refresh();
	}
	
	/**
	 * The Runnable runs directly on the caller's thread, so this is a synchronous reloadViews
	 * call.
	 */
	public void refresh() {
		(new Runnable() {
			@Override
			public void run() {
				reloadViews();
			}
		}).run();
	}

	@Override
	public void onDetach() {
		controller.removeListener(actionsListener);
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Defaults to now in the fragment's time zone, used if neither branch below replaces it.
		Time targetTime = new Time(time.timezone);
		targetTime.set(System.currentTimeMillis());
		DayCalendarView currentView = (DayCalendarView) viewSwitcher.getCurrentView();
		try {
			// With touchMode 2 the target is the selected day plus selectionHour hours, e.g. hour
			// 14 adds 14 * 3,600,000 = 50,400,000 ms, and it also becomes the fragment's time.
			// Otherwise the fragment's time is used. An exception leaves targetTime as it was.
			if (currentView.touchMode == 2) {
				targetTime.set(Utils.dateFromDay(currentView.selectionDay)
						.getTime() + currentView.selectionHour * 60 * 60 * 1000);
				time = targetTime;
			} else {
				targetTime = time;
			}
		} catch (Exception e) {
		}
		switch (item.getItemId()) {
		case R.id.calendar_month:
			MessageListActivity.openCalendarView(messageActivity, account, targetTime.toMillis(true), CalendarState.MONTH_VIEW);	
			break;
		case R.id.calendar_week:
			if (viewType != 7) {
				MessageListActivity.openCalendarView(messageActivity, account, targetTime.toMillis(true), CalendarState.WEEK_VIEW);	
			}
			break;
		case R.id.calendar_day:
			if (viewType != 1) {
				MessageListActivity.openCalendarView(messageActivity, account, targetTime.toMillis(true), CalendarState.DAY_VIEW);	
			}
			break;
		case R.id.calendar_agenda:
			MessageListActivity.openCalendarView(messageActivity, account, targetTime.toMillis(true), CalendarState.AGENDA_VIEW);	
			break;
        case R.id.check_calendar:
            if (account.isServiceUnavailable()) {
                // Remaining wait is the interval minus the time elapsed since the timestamp; an
                // interval of 300,000 ms with 120,000 ms elapsed gives 180,000 ms, shown as 180
                // seconds.
                long interval = account.getServiceUnavailableInterval() - (System.currentTimeMillis() - account.getServiceUnavailableTimestamp());
                Toast.makeText(K9.app, "Service unavailable. Try again later (in " + (interval/1000) + " seconds)", Toast.LENGTH_LONG).show();
            } else {
                // Lists folders, then synchronizes all folders with an empty listener.
                K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, controller);
                controller.synchronizeAllFolders(new ActionsListener() {
				});
			}
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_list_option, menu);
        if (viewType == 1) {
        	menu.findItem(R.id.calendar_day).setIcon(R.drawable.calendar_ic_day_selected);
        } else {
        	menu.findItem(R.id.calendar_week).setIcon(R.drawable.calendar_ic_week_selected);
        }
        this.checkCalendarItem = menu.findItem(R.id.check_calendar);
        // The check-calendar item gets this custom layout as its action view: a tap triggers the
        // item unless loading, and a long press shows a label toast.
        progressLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pb_actionbar,
                null);
        if (progressLayout != null) {
            progressLayout.setOnLongClickListener(this.longClickListener);
            progressLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!loading) onOptionsItemSelected(checkCalendarItem);
                }
            });
            progressImage = (ImageView) progressLayout.findViewById(R.id.actionbar_pb);
            if (progressImage != null) {
                // The menu may be rebuilt after loading changed, so the spinner is restarted or
                // cleared to match the flag.
                if (loading) {
                    progressImage.startAnimation(getSpinnerAnimation());
                } else {
                    progressImage.clearAnimation();
                }
            }
            if (checkCalendarItem != null) {
                checkCalendarItem.setActionView(progressLayout);
            }
        }
        // setLoading touches progressImage, progressLayout and checkCalendarItem only after this
        // flag is set, since they exist only from here on.
        menuCreated = true;
	}

	 /**
	  * Loaded once on first use and reused afterwards.
	  */
	 public Animation getSpinnerAnimation() {
	        if (spinnerAnimation == null) {
	            spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sb_spinner);
	        }

	        return spinnerAnimation;
	    }

	private boolean menuCreated;

	/**
	 * Before the menu exists this only records the flag for onCreateOptionsMenu. Stopping is
	 * delayed 1000 ms, so the spinner keeps turning for at least a second after a stop request.
	 */
	public void setLoading(boolean f) {
		loading = f;
		if (menuCreated) {
			if (f) {
				progressImage.startAnimation(getSpinnerAnimation());
			} else {
				progressLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressImage.clearAnimation();
					}
				}, 1000);
			}
			checkCalendarItem.setActionView(progressLayout);
		}
	}

	/**
	 * Shows the network-preferences label only for the progress layout's id, but always returns
	 * true, consuming every long press.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String label;
			switch (v.getId()) {
			case R.id.actionbar_pb_linear_layuot:
				label = getString(R.string.network_preferences);
				pl.meldetro.securephone.android.Utils.showToastAdjusted(getActivity(), v, label,
						Toast.LENGTH_SHORT);
			}
			return true;
		}
	};

	/**
	 * Start and end are the same instant, so the result is a single date, which is then
	 * upper-cased.
	 */
	protected void updateTitle(Time time) {
		String msg = formatDateRange(getActivity(), time.toMillis(true), time.toMillis(true),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		msg = msg.toUpperCase();
		monthName.setText(msg);
		// Invalidate so it will be redrawn
		monthName.invalidate();
	}

	/**
	 * Uses UTC only when FORMAT_UTC is in flags, otherwise the device's current zone rather than
	 * the fragment's time zone.
	 */
	private String formatDateRange(Context context, long start, long end, int flags) {
		String date;
		String tz;
		if ((flags & DateUtils.FORMAT_UTC) != 0) {
			tz = Time.TIMEZONE_UTC;
		} else {
			tz = Time.getCurrentTimezone();
		}

		synchronized (formatBuilder) {
			// Clearing the shared builder stops earlier results from being prepended to this one.
			formatBuilder.setLength(0);
			if (viewType > 1) {
				flags |= DateUtils.FORMAT_NO_MONTH_DAY;
			}
			date = DateUtils.formatDateRange(context, formatter, start, end, flags, tz).toString();
		}
		return date;
	}

	@Override
	public View makeView() {
		// Refreshes the time zone first so the new page is selected in the current zone; every
		// page gets id 1 and fills the switcher.
		updateTimezoneTask.run();
		DayCalendarView view = new DayCalendarView(getActivity(),
				CalendarController.getInstance(getActivity()), viewSwitcher, eventLoader, viewType);
		view.setId(1);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		view.setSelected(time, false, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both pages are resumed because setTime may show either one at any moment.
		eventLoader.startBackgroundThread();
		updateTimezoneTask.run();
		DayCalendarView view;
		view = (DayCalendarView) viewSwitcher.getCurrentView();
		view.handleOnResume();
		view.restartCurrentTimeUpdates();
		view = (DayCalendarView) viewSwitcher.getNextView();
		view.handleOnResume();
		view.restartCurrentTimeUpdates();

		ExchangeTrialHandler exchangeTrial = ExchangeTrialHandler.getInstance();
		// The unlock dialog appears for EAS accounts when Exchange is neither unlocked nor in an
		// active trial; otherwise any open one is dismissed.
		if (account != null && account.supportsEas() && !exchangeTrial.isExchangeUnlocked()
				&& !exchangeTrial.isTrialActive()) {
			exchangeTrial.showUnlockerDialog(getSherlockActivity(), account);
		} else {
			exchangeTrial.dismissUnlockerDialog(getSherlockActivity());
		}

		// During an active trial, the bar shows the remaining days and opens license management
		// when tapped.
		if (account != null && !exchangeTrial.isExchangeUnlocked() && exchangeTrial.isTrialActive()) {

			trialBar.setVisibility(View.VISIBLE);
			trialBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MSMLicenseManagementActivity.launch(getActivity());
				}
			});
			TextView trialTv = (TextView) trialBar.findViewById(R.id.trialCounterTv);
			trialTv.setText(String.format(getString(R.string.trial_bar_text),
					exchangeTrial.getRemainingTrialDays()));
		} else {
			trialBar.setVisibility(View.GONE);
		}

		if (getActivity() instanceof MessageListActivity) {
			((MessageListActivity) getActivity()).onCalendarResumed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		long currentTime = getCurrentTime();
		// -1 from getCurrentTime means no page exists, so nothing is saved.
		if (currentTime != -1)
			outState.putLong("key_restore_time", currentTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		DayCalendarView view;
		view = (DayCalendarView) viewSwitcher.getCurrentView();
		// Both pages are cleaned up before the loader thread stops, then both event animations are
		// halted.
		view.cleanup();
		view = (DayCalendarView) viewSwitcher.getNextView();
		view.cleanup();
		eventLoader.stopBackgroundThread();
		view = (DayCalendarView) viewSwitcher.getCurrentView();
		view.stopEventsAnimation();
		view = (DayCalendarView) viewSwitcher.getNextView();
		view.stopEventsAnimation();
	}

	/**
	 * Without a switcher the time is only stored so makeView can use it. A result of 0 from
	 * compareToVisibleTimeRange keeps the current page; otherwise the sign picks the slide
	 * direction and the other page is prepared and shown.
	 */
	private void setTime(Time time, boolean changeEventDay, boolean animateToday) {
    	if (viewSwitcher == null) {
    		this.time.set(time);
		} else {

            DayCalendarView vc = (DayCalendarView) viewSwitcher.getCurrentView();
            int diff = vc.compareToVisibleTimeRange(time);
            DayCalendarView vy;
            if (diff == 0) {
                // No need to change the view - this time is on view.
                // We might just stay the same and get the view refreshed
                vc.setSelected(time, changeEventDay, animateToday);
                return;
            } else if (diff > 0) {
                viewSwitcher.setInAnimation(slideLeftIn);
                viewSwitcher.setOutAnimation(slideLeftOut);
            } else {
                viewSwitcher.setInAnimation(slideRightIn);
                viewSwitcher.setOutAnimation(slideRightOut);
            }
            // We are changing the view to a new time. Update the next view with the right focus.
            vy = (DayCalendarView) viewSwitcher.getNextView();
            // When changeEventDay is set, the scroll position (first visible hour) carries over to
            // the incoming page.
            if (changeEventDay) {
                vy.setFirstVisibleHour(vc.getFirstVisibleHour());
            }
            vy.setSelected(time, changeEventDay, animateToday);
            // Events load before showNext, so the incoming page is already filling when it
            // appears; focus, title and clock updates follow.
            vy.reloadEvents();
            viewSwitcher.showNext();
            vy.requestFocus();
            vy.updateTitle();
            vy.restartCurrentTimeUpdates();
        }
	}

	/**
	 * Returns the selected time of the current view.
	 *
	 * @return selected time in milliseconds, or -1 if there is no current view.
	 */
	public long getCurrentTime() {
		if (viewSwitcher == null) {
			return -1;
		}
		DayCalendarView view = (DayCalendarView) viewSwitcher.getCurrentView();
		return view == null ? -1 : view.getSelectedTimeInMillis();
	}

	/**
	 * Both pages lose their cached events, but only the visible one reloads now; setTime reloads
	 * the other before showing it.
	 */
	public void reloadViews() {
		if (viewSwitcher != null) {
			DayCalendarView view = (DayCalendarView) viewSwitcher.getCurrentView();

			view.clearCachedEvents();
			view.reloadEvents();

			view = (DayCalendarView) viewSwitcher.getNextView();
			view.clearCachedEvents();
		}
	}

	@Override
	public long getEventMask() {
		// go-to (32) and refresh (128) events
		return 160L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == 32L) {
			// Bits 1 and 8 of extraLong set changeEventDay and animateToday; e.g. extraLong 9 sets
			// both. The target time is taken from event.endTime.
			boolean changeEventDay = (event.extraLong & 1L) != 0;
			boolean animateToday = (event.extraLong & 8L) != 0;
			setTime(event.endTime, changeEventDay, animateToday);
		} else if (event.eventType == 128L) {
			// A refresh event clears both pages' caches and reloads the visible one.
			reloadViews();
		}
	}
}
