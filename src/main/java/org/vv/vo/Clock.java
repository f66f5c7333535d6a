/*
 * A value holder for one alarm: its message, ring time, on/off, repeat and vibrate switches, the
 * tone's location and title, and one flag per weekday. The full constructor rebuilds a stored row
 * together with its id. The short one starts a new alarm whose id stays 0. Every field except id
 * and msg can be changed through a setter.
 */
package org.vv.vo;

/**
 * One alarm of tb_clock. alarmTime is in epoch milliseconds; the weekday flags say on which
 * days it rings.
 */
public class Clock {
	private int id;
	private String msg;
	private long alarmTime;
	private boolean open;
	private boolean repeat;
	private boolean vibrate;
	private String alarmMusic;
	private String musicTitle;
	private boolean mon;
	private boolean tue;
	private boolean wed;
	private boolean thu;
	private boolean fri;
	private boolean sat;
	private boolean sun;

	/**
	 * Takes the fields in declaration order, with the seven weekday flags last, from Monday to
	 * Sunday. Swapping two adjacent booleans still compiles, so callers must keep exactly this
	 * order.
	 */
	public Clock(int id, String msg, long alarmTime, boolean open, boolean repeat,
			boolean vibrate, String alarmMusic, String musicTitle, boolean mon, boolean tue,
			boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
		this.id = id;
		this.msg = msg;
		this.alarmTime = alarmTime;
		this.open = open;
		this.repeat = repeat;
		this.vibrate = vibrate;
		this.alarmMusic = alarmMusic;
		this.musicTitle = musicTitle;
		this.mon = mon;
		this.tue = tue;
		this.wed = wed;
		this.thu = thu;
		this.fri = fri;
		this.sat = sat;
		this.sun = sun;
	}

	/**
	 * A new clock as ClockFragment adds it: switched off, ringing once, without vibration and on no
	 * weekday until the user sets these. The id comes from the database on insert.
	 */
	public Clock(String msg, long alarmTime, String alarmMusic, String musicTitle) {
		this.msg = msg;
		this.alarmTime = alarmTime;
		this.alarmMusic = alarmMusic;
		this.musicTitle = musicTitle;
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public String getAlarmMusic() {
		return alarmMusic;
	}

	public void setAlarmMusic(String alarmMusic) {
		this.alarmMusic = alarmMusic;
	}

	public String getMusicTitle() {
		return musicTitle;
	}

	public void setMusicTitle(String musicTitle) {
		this.musicTitle = musicTitle;
	}

	/**
	 * Each weekday has its own getter and setter, Monday through Sunday. The flags are independent
	 * of each other, so any combination of days can be stored.
	 */
	public boolean isMon() {
		return mon;
	}

	public void setMon(boolean mon) {
		this.mon = mon;
	}

	public boolean isTue() {
		return tue;
	}

	public void setTue(boolean tue) {
		this.tue = tue;
	}

	public boolean isWed() {
		return wed;
	}

	public void setWed(boolean wed) {
		this.wed = wed;
	}

	public boolean isThu() {
		return thu;
	}

	public void setThu(boolean thu) {
		this.thu = thu;
	}

	public boolean isFri() {
		return fri;
	}

	public void setFri(boolean fri) {
		this.fri = fri;
	}

	public boolean isSat() {
		return sat;
	}

	public void setSat(boolean sat) {
		this.sat = sat;
	}

	public boolean isSun() {
		return sun;
	}

	public void setSun(boolean sun) {
		this.sun = sun;
	}
}
