/*
 * Shows the stored alarm clocks in a list, lets the user add, edit, switch, re-time and delete
 * them, and keeps the matching AlarmManager broadcasts to AlarmReceiver in step. Data flows from
 * DBManager through loadData's worker thread to the main-thread handler. The handler refills the
 * shared list, which ClockAdapter draws. Each row's listeners write a change to its Clock and the
 * database, then call stopClock and startClock so the system alarms match the new flags.
 * startClock schedules one broadcast per enabled weekday through setClock and nearestDayOfWeek,
 * keyed by a request code built from the weekday and the clock id. stopClock rebuilds the same
 * codes to cancel them, so it must run while the old day flags are still set.
 */
package org.vv.voa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.vv.dao.DBManager;
import org.vv.vo.Clock;

/**
 * Deprecation warnings are suppressed for the TimePicker setCurrentHour and getCurrentHour style
 * calls used by both time dialogs.
 */
@SuppressWarnings("deprecation")
public class ClockFragment extends Fragment {
	private static final String TAG = "ClockFragment";
	private static final int MSG_LOAD_START = 8496;
	private static final int MSG_LOAD_COMPLETE = 8497;
	/**
	 * One week in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604800000; it is the interval for
	 * repeating alarms.
	 */
	private static final long weekMillisSecond = 604800000;
	/**
	 * Request code for the ringtone picker; onActivityResult matches it to route the result to
	 * handleRingtonePicked.
	 */
	private static final int REQUEST_CODE_PICK_RINGTONE = 4385;

	public static ClockFragment newInstance() {
		ClockFragment fragment = new ClockFragment();
		return fragment;
	}

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public ClockFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The clock a ringtone is being picked for outlives a recreated screen.
		if (savedInstanceState != null) {
			// The clock is reloaded from the database by its saved id, so selClock holds the
			// stored state rather than the object from before recreation.
			selClock = DBManager.getInstance().getClock(savedInstanceState.getInt("selClockId"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selClock != null) {
			// Only the id is saved; onCreate looks the clock up again.
			outState.putInt("selClockId", selClock.getId());
		}
	}

	ListView lvClock;
	ImageView ivAddClock;
	ClockAdapter adapter;
	ArrayList<Clock> list = new ArrayList<Clock>();
	/**
	 * The clock whose ringtone picker is open; it is set when its music title is tapped and read
	 * when the result returns.
	 */
	Clock selClock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list starts empty here; rows appear once onResume's loadData completes and the
		// handler refills the list.
		View view = inflater.inflate(R.layout.fragment_clock, container, false);
		lvClock = (ListView) view.findViewById(R.id.lv_clock);
		ivAddClock = (ImageView) view.findViewById(R.id.iv_add_clock);
		ivAddClock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts from today at 12:00:00.000; the picker replaces only hour and minute, so
				// a new clock's time always falls on today's date.
				final Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.HOUR_OF_DAY, 12);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				final TimePicker timePicker = new TimePicker(getActivity());
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(12);
				timePicker.setCurrentMinute(0);
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.alert_time_title)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										calendar.set(Calendar.HOUR_OF_DAY,
												timePicker.getCurrentHour());
										calendar.set(Calendar.MINUTE,
												timePicker.getCurrentMinute());
										// Every new clock starts with the device's default
										// ringtone, and both its URI string and its title are
										// stored, so a row can show the title without resolving
										// the URI.
										Uri uri = RingtoneManager
												.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
										String musicTitle = RingtoneManager
												.getRingtone(getActivity(), uri)
												.getTitle(getActivity());
										Clock clock = new Clock("", calendar
												.getTimeInMillis(), uri
												.toString(), musicTitle);
										// The clock is only stored and the list reloaded; its
										// alarms are scheduled when a toggle in its row calls
										// startClock.
										DBManager.getInstance().addNewClock(
												clock);
										loadData();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d("Picker", "Cancelled!");
									}
								}).setView(timePicker).show();
			}
		});
		adapter = new ClockAdapter();
		lvClock.setAdapter(adapter);

		return view;
	}

	@Override
	public void onResume() {
		// Each time the fragment comes back to the foreground, the list is re-read and past
		// one-shot clocks are switched off.
		loadData();
		super.onResume();
	}

	private void loadData() {
		// Database reads and writes run on a new thread, and the result goes to the main thread
		// through the handler, so the list the adapter reads is changed only there. Quick repeated
		// calls each start a thread, and the last message to arrive decides the shown list.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Clock> newData = DBManager.getInstance()
						.getAllClock();
				// one-shot clocks whose time has passed are switched off
				for (Clock clock : newData) {
					// Example: a non-repeating clock stored for 07:00 today, loaded at 08:15, is
					// set closed and saved; repeating clocks are left as they are.
					if (!clock.isRepeat()
							&& clock.getAlarmTime() < System
									.currentTimeMillis()) {
						clock.setOpen(false);
						DBManager.getInstance().updateClock(clock);
					}
				}
				Message msg = handler.obtainMessage(MSG_LOAD_COMPLETE);
				msg.obj = newData;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * A Handler built without an explicit Looper binds to the looper of the thread that constructs
	 * the fragment, which is where the messages from loadData's worker are handled.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_COMPLETE:
				if (msg.obj != null) {
					// The contents are replaced in place because the adapter reads this same list
					// object.
					list.clear();
					// The cast holds because loadData is the only sender of this message and
					// always attaches its ArrayList.
					list.addAll((ArrayList<Clock>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			return true;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the clock's ringtone unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_RINGTONE:
				// The picked URI can be null, which handleRingtonePicked ignores.
				Uri pickedUri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				handleRingtonePicked(pickedUri);
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Requires selClock to be set. If the clock's row is on screen, its title is updated through
	 * its tag; otherwise the next getView shows the stored title. The fields are set before the
	 * database update so updateClockAlarmMusic writes the new values.
	 */
	private void handleRingtonePicked(Uri pickedUri) {
		if (pickedUri != null) {
			String alarmMusic = pickedUri.toString();
			String musicTitle = RingtoneManager.getRingtone(getActivity(),
					pickedUri).getTitle(getActivity());
			TextView tvAlarmMusic = (TextView) lvClock
					.findViewWithTag("alarmMusic" + selClock.getId());
			if (tvAlarmMusic != null) {
				tvAlarmMusic.setText(musicTitle);
			}
			selClock.setAlarmMusic(alarmMusic);
			selClock.setMusicTitle(musicTitle);
			DBManager.getInstance().updateClockAlarmMusic(selClock);
		}
	}

	class ClockAdapter extends BaseAdapter {
		LayoutInflater inflater;
		/**
		 * True while getView binds a row. A recycled row still carries the previous clock's
		 * listeners when setChecked runs, and this flag makes them return without writing that old
		 * clock. All rows share the flag, so it is reset to false at the end of each bind.
		 */
		boolean isCreateView = true;

		public ClockAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, not the clock id, so ids change whenever the list reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			isCreateView = true;
			final Clock clock = list.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.clock_list_item, null,
						false);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tvAM = (TextView) convertView.findViewById(R.id.tv_am);
				holder.ckbOpen = (CheckBox) convertView
						.findViewById(R.id.ckb_open);
				holder.llConfig = (RelativeLayout) convertView
						.findViewById(R.id.ll_config);
				holder.ckbRepeat = (CheckBox) convertView
						.findViewById(R.id.ckb_repeat);
				holder.ckbVibrate = (CheckBox) convertView
						.findViewById(R.id.ckb_vibrate);
				holder.tvAlarmMusic = (TextView) convertView
						.findViewById(R.id.tv_alarm_music);
				holder.llExpand = (LinearLayout) convertView
						.findViewById(R.id.ll_expand);
				holder.ivExpand = (ImageView) convertView
						.findViewById(R.id.iv_expand);
				holder.llWeeks = (LinearLayout) convertView
						.findViewById(R.id.ll_weeks);
				holder.tbMon = (ToggleButton) convertView
						.findViewById(R.id.tb_mon);
				holder.tbTue = (ToggleButton) convertView
						.findViewById(R.id.tb_tue);
				holder.tbWed = (ToggleButton) convertView
						.findViewById(R.id.tb_wed);
				holder.tbThu = (ToggleButton) convertView
						.findViewById(R.id.tb_thu);
				holder.tbFri = (ToggleButton) convertView
						.findViewById(R.id.tb_fri);
				holder.tbSat = (ToggleButton) convertView
						.findViewById(R.id.tb_sat);
				holder.tbSun = (ToggleButton) convertView
						.findViewById(R.id.tb_sun);
				holder.tvState = (TextView) convertView
						.findViewById(R.id.tv_state);
				holder.ivRemove = (ImageView) convertView
						.findViewById(R.id.iv_remove);
				// The holder lives in the row's tag, so findViewById runs once per inflated row
				// rather than per bind.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each bind collapses the row, so expansion is not kept across scrolling or reloads.
			holder.llConfig.setVisibility(View.GONE);
			holder.llWeeks.setVisibility(View.GONE);
			holder.tvAlarmMusic.setVisibility(View.GONE);

			// Listeners created below capture this clock but may outlive the holder's binding, so
			// they find the row now showing the clock by these tags through lvClock. For example,
			// clock 12 gives "config12". Tags are compared by equality, so "time1" never matches
			// "time12".
			holder.llConfig.setTag("config" + clock.getId());
			holder.llWeeks.setTag("weeks" + clock.getId());
			holder.tvAlarmMusic.setTag("alarmMusic" + clock.getId());
			holder.ivExpand.setTag("expand" + clock.getId());
			holder.tvTime.setTag("time" + clock.getId());
			holder.tvAM.setTag("am" + clock.getId());
			holder.tvState.setTag("state" + clock.getId());

			// The time is shown in 12-hour form with AM/PM computed apart: 13:05 shows "01:05"
			// "PM", and 00:30 shows "12:30" "AM".
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm",
					Locale.getDefault());
			// This calendar is captured by the time dialog below, which keeps its date and changes
			// only hour and minute.
			final GregorianCalendar calendar = new GregorianCalendar(
					Locale.getDefault());
			calendar.setTimeInMillis(clock.getAlarmTime());
			String am = "AM";
			if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
				am = "PM";
			}
			holder.tvTime.setText(sdf.format(new Date(clock.getAlarmTime())));
			holder.tvAM.setText(am);
			holder.ckbOpen.setChecked(clock.isOpen());
			holder.ckbRepeat.setChecked(clock.isRepeat());
			holder.ckbVibrate.setChecked(clock.isVibrate());
			holder.tvAlarmMusic.setText(clock.getMusicTitle());
			holder.ivExpand.setImageResource(R.drawable.expander_open_holo_light);
			holder.tbMon.setChecked(clock.isMon());
			holder.tbTue.setChecked(clock.isTue());
			holder.tbWed.setChecked(clock.isWed());
			holder.tbThu.setChecked(clock.isThu());
			holder.tbFri.setChecked(clock.isFri());
			holder.tbSat.setChecked(clock.isSat());
			holder.tbSun.setChecked(clock.isSun());
			holder.tvState.setText(updateState(clock));

			// Opens or closes the settings, weekdays and ringtone parts together and swaps the
			// arrow image. It looks them up by tag, which works because the clicked row is on
			// screen.
			holder.llExpand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RelativeLayout llConfig = (RelativeLayout) lvClock
							.findViewWithTag("config" + clock.getId());
					LinearLayout llWeeks = (LinearLayout) lvClock
							.findViewWithTag("weeks" + clock.getId());
					TextView tvAlarmMusic = (TextView) lvClock
							.findViewWithTag("alarmMusic" + clock.getId());
					ImageView ivExpand = (ImageView) lvClock
							.findViewWithTag("expand" + clock.getId());
					if (llConfig.getVisibility() == View.GONE) {
						llConfig.setVisibility(View.VISIBLE);
						llWeeks.setVisibility(View.VISIBLE);
						tvAlarmMusic.setVisibility(View.VISIBLE);
						ivExpand.setImageResource(R.drawable.expander_close_holo_light);
					} else {
						llConfig.setVisibility(View.GONE);
						llWeeks.setVisibility(View.GONE);
						tvAlarmMusic.setVisibility(View.GONE);
						ivExpand.setImageResource(R.drawable.expander_open_holo_light);
					}
				}
			});

			holder.ckbOpen
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Turning on schedules alarms only when at least one weekday is set,
							// so an open clock with no days has no system alarm. Turning off
							// cancels every enabled day.
							if (!isCreateView) {
								clock.setOpen(isChecked);
								DBManager.getInstance().updateClockOpen(clock);
								if (isChecked) {
									if (clock.isMon() || clock.isTue()
											|| clock.isWed() || clock.isThu()
											|| clock.isFri() || clock.isSat()
											|| clock.isSun()) {
										startClock(clock);
									}
								} else {
									Log.d(TAG, "ckbOpen");
									stopClock(clock);
								}
							}
						}
					});
			holder.ckbRepeat
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (!isCreateView) {
								clock.setRepeat(isChecked);
								DBManager.getInstance()
										.updateClockRepeat(clock);
								Log.d(TAG, "ckbRepeat");
								// The alarms are cancelled and rebuilt so each day switches
								// between a one-shot and a weekly alarm; startClock does nothing
								// for a closed clock.
								stopClock(clock);
								startClock(clock);
							}
						}
					});
			holder.ckbVibrate
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (!isCreateView) {
								// Only stored; the alarm intents carry just the clock id, so
								// nothing needs rescheduling.
								clock.setVibrate(isChecked);
								DBManager.getInstance().updateClockVibrate(
										clock);
							}
						}
					});
			holder.tvAlarmMusic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker opens on the clock's current ringtone, and selClock records which
					// clock the result belongs to.
					selClock = clock;
					Intent intent = new Intent(
							RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
							true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
							RingtoneManager.TYPE_RINGTONE);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
							false);
					Uri ringtoneUri = Uri.parse(clock.getAlarmMusic());
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							ringtoneUri);
					intent.putExtra("id", clock.getId());
					startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
				}
			});

			// One listener serves all seven toggles; the view id selects which flag to change and
			// which Calendar weekday DBManager updates.
			CompoundButton.OnCheckedChangeListener dayChangeListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The old alarms are cancelled before the day flag changes, because stopClock
					// builds its codes from the current flags. If a day were unchecked first, its
					// alarm would no longer be cancelled. Binding skips this like the rest.
					if (!isCreateView && clock.isOpen()) {
						stopClock(clock);
					}

					if (!isCreateView) {
						switch (buttonView.getId()) {
						case R.id.tb_mon:
							clock.setMon(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.MONDAY);
							break;
						case R.id.tb_tue:
							clock.setTue(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.TUESDAY);
							break;
						case R.id.tb_wed:
							clock.setWed(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.WEDNESDAY);
							break;
						case R.id.tb_thu:
							clock.setThu(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.THURSDAY);
							break;
						case R.id.tb_fri:
							clock.setFri(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.FRIDAY);
							break;
						case R.id.tb_sat:
							clock.setSat(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.SATURDAY);
							break;
						case R.id.tb_sun:
							clock.setSun(isChecked);
							DBManager.getInstance().updateClockDayInWeek(clock,
									Calendar.SUNDAY);
							break;
						default:
							break;
						}

						// This is null when the row has scrolled out of view; the next bind then
						// shows the new text.
						TextView tvState = (TextView) lvClock
								.findViewWithTag("state" + clock.getId());
						if (tvState != null) {
							tvState.setText(updateState(clock));
						}

						// Reschedules every enabled day from the updated flags, including a newly
						// checked one.
						if (clock.isOpen()) {
							startClock(clock);
						}
					}
				}
			};
			holder.tbMon.setOnCheckedChangeListener(dayChangeListener);
			holder.tbTue.setOnCheckedChangeListener(dayChangeListener);
			holder.tbWed.setOnCheckedChangeListener(dayChangeListener);
			holder.tbThu.setOnCheckedChangeListener(dayChangeListener);
			holder.tbFri.setOnCheckedChangeListener(dayChangeListener);
			holder.tbSat.setOnCheckedChangeListener(dayChangeListener);
			holder.tbSun.setOnCheckedChangeListener(dayChangeListener);

			holder.tvTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TimePicker timePicker = new TimePicker(getActivity());
					timePicker.setIs24HourView(true);
					// The picker starts at the clock's stored hour and minute, taken from the
					// bind-time calendar.
					timePicker.setCurrentHour(calendar
							.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.alert_time_title)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The date stays the one from the last bind. For an
											// open clock, startClock then moves the time to the
											// next enabled weekday and stores it.
											calendar.set(
													Calendar.HOUR_OF_DAY,
													timePicker.getCurrentHour());
											calendar.set(Calendar.MINUTE,
													timePicker.getCurrentMinute());
											clock.setAlarmTime(calendar
													.getTimeInMillis());
											DBManager.getInstance()
													.updateClockAlarmTime(clock);
											// Both lookups find the row that was just tapped.
											TextView tvTime = (TextView) lvClock
													.findViewWithTag("time"
															+ clock.getId());
											TextView tvAm = (TextView) lvClock
													.findViewWithTag("am"
															+ clock.getId());
											String am = "AM";
											if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
												am = "PM";
											}
											SimpleDateFormat sdf = new SimpleDateFormat(
													"hh:mm", Locale.getDefault());
											tvTime.setText(sdf.format(new Date(
													clock.getAlarmTime())));
											tvAm.setText(am);
											// stopClock runs with unchanged day flags, so it
											// cancels exactly the codes scheduled before.
											// startClock then sets each day again at the new hour
											// and minute.
											stopClock(clock);
											startClock(clock);
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Log.d("Picker", "Cancelled!");
										}
									}).setView(timePicker).show();
				}
			});
			holder.ivRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.alert_remove_title)
							.setPositiveButton(
									getActivity().getString(
											R.string.alert_remove_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancelling comes before deletion while the clock's
											// day flags are still in memory; the reload then
											// removes the row.
											stopClock(clock);
											DBManager.getInstance().removeClock(
													clock.getId());
											loadData();
										}
									})
							.setNegativeButton(
									getActivity().getString(
											android.R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create();
					dialog.show();
				}
			});

			// Binding is over, so later user changes reach the listeners.
			isCreateView = false;
			return convertView;
		}
	}

	/**
	 * Sets a single wake-up broadcast at the wall-clock time startMillis. FLAG_UPDATE_CURRENT
	 * keeps one PendingIntent per request code and refreshes its extras, so a later call with the
	 * same code replaces the earlier alarm.
	 */
	public void setOnceClock(long startMillis, int clockId, int id) {
		Log.d(TAG, "start once alarm clock id=" + id + " startMillis="
				+ startMillis);
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("clockId", clockId);
		PendingIntent pintent = PendingIntent.getBroadcast(getActivity(), id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, startMillis, pintent);
	}

	/**
	 * Like setOnceClock, but the alarm repeats every repeatMillis; the formatted date is used only
	 * in the log line.
	 */
	public void setRepeatClock(long startMillis, long repeatMillis,
			int clockId, int id) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		String startDate = sdf.format(new Date(startMillis));
		Log.d(TAG, "start repeat alarm clock id=" + id + " startMillis="
				+ startMillis + "d=" + startDate);

		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("clockId", clockId);
		PendingIntent pintent = PendingIntent.getBroadcast(getActivity(), id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, startMillis, repeatMillis,
				pintent);
	}

	/**
	 * Example: clock 7 on Monday (Calendar.MONDAY is 2) gets 2 × 100000 + 7 = 200007, and on
	 * Sunday gets 100007. Codes stay distinct per clock and day only while clock ids are below
	 * 100000.
	 */
	private void setClock(Clock clock, int dayOfWeek) {
		// This overwrites the clock's alarm time in memory with the next occurrence of this
		// weekday. After startClock, the time therefore belongs to the last enabled day processed,
		// with Sunday handled last, and startClock stores it.
		nearestDayOfWeek(clock, dayOfWeek);
		// request code encodes the weekday and the clock id
		int id = 100000 * dayOfWeek + clock.getId();
		if (clock.isRepeat()) {
			setRepeatClock(clock.getAlarmTime(),
					weekMillisSecond, clock.getId(), id);
		} else {
			setOnceClock(clock.getAlarmTime(), clock.getId(), id);
		}
	}

	public void startClock(Clock clock) {
		// Nothing is scheduled for a closed clock; otherwise each enabled weekday gets its own
		// alarm.
		if (clock.isOpen()) {
			if (clock.isMon()) {
				setClock(clock, Calendar.MONDAY);
			}
			if (clock.isTue()) {
				setClock(clock, Calendar.TUESDAY);
			}
			if (clock.isWed()) {
				setClock(clock, Calendar.WEDNESDAY);
			}
			if (clock.isThu()) {
				setClock(clock, Calendar.THURSDAY);
			}
			if (clock.isFri()) {
				setClock(clock, Calendar.FRIDAY);
			}
			if (clock.isSat()) {
				setClock(clock, Calendar.SATURDAY);
			}
			if (clock.isSun()) {
				setClock(clock, Calendar.SUNDAY);
			}
			// loadData tells a one-shot clock that has rung by this time, not by the picked one.
			DBManager.getInstance().updateClockAlarmTime(clock);
		}
	}

	/**
	 * Rebuilds the same request codes as setClock for each weekday flagged now, whether or not the
	 * clock is open. Days already unflagged are not cancelled.
	 */
	public void stopClock(Clock clock) {
		int id = clock.getId();
		if (clock.isMon()) {
			cancelClock(Calendar.MONDAY * 100000 + id, id);
		}
		if (clock.isTue()) {
			cancelClock(Calendar.TUESDAY * 100000 + id, id);
		}
		if (clock.isWed()) {
			cancelClock(Calendar.WEDNESDAY * 100000 + id, id);
		}
		if (clock.isThu()) {
			cancelClock(Calendar.THURSDAY * 100000 + id, id);
		}
		if (clock.isFri()) {
			cancelClock(Calendar.FRIDAY * 100000 + id, id);
		}
		if (clock.isSat()) {
			cancelClock(Calendar.SATURDAY * 100000 + id, id);
		}
		if (clock.isSun()) {
			cancelClock(Calendar.SUNDAY * 100000 + id, id);
		}
	}

	/**
	 * PendingIntent matching ignores extras, so the same receiver class and request code find the
	 * scheduled alarm. FLAG_NO_CREATE prevents a new PendingIntent from being made when none
	 * exists.
	 */
	private void cancelClock(int id, int clockId) {
		Log.d(TAG, "cancelClock id=" + id);
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("clockId", clockId);
		PendingIntent pintent = PendingIntent.getBroadcast(getActivity(), id,
				intent, PendingIntent.FLAG_NO_CREATE);
		AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	/**
	 * Parses the stored URI string and asks RingtoneManager for the matching Ringtone.
	 */
	private Ringtone getRingtoneByUriPath(int type, String uriPath) {
		Uri uri = Uri.parse(uriPath);
		Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);
		return r;
	}

	/**
	 * Caches a row's child views; an instance is kept in each inflated row's tag.
	 */
	static class ViewHolder {
		RelativeLayout llConfig;
		TextView tvTime;
		TextView tvAM;
		CheckBox ckbOpen;
		CheckBox ckbRepeat;
		CheckBox ckbVibrate;
		TextView tvAlarmMusic;
		LinearLayout llExpand;
		ImageView ivExpand;
		LinearLayout llWeeks;
		ToggleButton tbMon;
		ToggleButton tbTue;
		ToggleButton tbWed;
		ToggleButton tbThu;
		ToggleButton tbFri;
		ToggleButton tbSat;
		ToggleButton tbSun;
		TextView tvState;
		ImageView ivRemove;
	}

	private String updateState(Clock clock) {
		// All seven days give the single "everyday" string; otherwise the set day names are joined
		// with spaces. Monday and Wednesday give "monday wednesday " with a trailing space, and no
		// days give an empty string.
		StringBuffer sb = new StringBuffer();
		if (clock.isMon() && clock.isTue() && clock.isWed() && clock.isThu()
				&& clock.isFri() && clock.isSat() && clock.isSun()) {
			sb.append(getActivity().getString(R.string.everyday));
		} else {
			if (clock.isMon()) {
				sb.append(getActivity().getString(R.string.monday)).append(" ");
			}
			if (clock.isTue()) {
				sb.append(getActivity().getString(R.string.tuesday)).append(" ");
			}
			if (clock.isWed()) {
				sb.append(getActivity().getString(R.string.wednesday)).append(
						" ");
			}
			if (clock.isThu()) {
				sb.append(getActivity().getString(R.string.thursday)).append(
						" ");
			}
			if (clock.isFri()) {
				sb.append(getActivity().getString(R.string.friday)).append(" ");
			}
			if (clock.isSat()) {
				sb.append(getActivity().getString(R.string.saturday)).append(
						" ");
			}
			if (clock.isSun()) {
				sb.append(getActivity().getString(R.string.sunday));
			}
		}
		return sb.toString();
	}

	/**
	 * 当前时间所在星期的最近的下一周时间
	 */
	public void nearestDayOfWeek(Clock clock, int dayOfWeek) {
		// Only hour and minute are kept from the stored time. The weekday is set within the
		// current week, as the locale defines it. If that moment is earlier than now, a week is
		// added. Example: at Wednesday 10:00, a 07:30 clock asked for Monday lands on this week's
		// Monday, which is past, so it moves to next Monday 07:30.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(clock.getAlarmTime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		Calendar now = Calendar.getInstance(Locale.getDefault());
		if (calendar.getTimeInMillis() < now.getTimeInMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 7);
		}
		// Seconds and milliseconds are cleared only after the comparison, so the alarm fires on
		// the exact minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		clock.setAlarmTime(calendar.getTimeInMillis());
	}
}
