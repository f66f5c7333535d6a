/*
 * Keeps one shared gateway to the app's SQLite database. It maps rows of five tables to value
 * objects: alarm clocks in tb_clock, saved words in tb_dict, daily sentences in tb_every_day,
 * sign-in records in tb_sign_in, and downloadable items in tb_catelog. Callers take the single
 * instance from getInstance and call init once with a Context so a DBHelper exists. The data
 * methods then call checkDB, directly or through another method, which opens or reopens the
 * writable connection held in the shared db field. Readers walk a Cursor, copy each column into a
 * new object and close the cursor before returning; writers fill ContentValues and insert, update
 * or delete by id, url or categoryId. closeDB releases the connection, and the next checkDB opens
 * it again.
 */
package org.vv.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.vv.data.Commons;
import org.vv.vo.Catelog;
import org.vv.vo.Clock;
import org.vv.vo.Dict;
import org.vv.vo.EveryDaySentence;
import org.vv.vo.SignIn;

public class DBManager {
	
	private static final String TAG = "DBManager";

	/**
	 * Created by the first init call that finds it null; later init calls keep it, so a different
	 * Context passed later has no effect. It must be set before checkDB runs, because checkDB
	 * calls getWritableDatabase on it without a null check.
	 */
	private DBHelper helper;
	/**
	 * The connection shared by every data method. It is null until the first checkDB, and checkDB
	 * replaces it again after closeDB or any other close.
	 */
	private SQLiteDatabase db;

	/**
	 * Holder class idiom: the JVM initializes SingletonHolder, and so creates INSTANCE, only when
	 * getInstance first touches it. Class initialization runs once even with several threads
	 * calling, so all callers share the same helper and db fields.
	 */
	private static class SingletonHolder {
		private static final DBManager INSTANCE = new DBManager();
	}

	public static final DBManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Private, so the only instance comes from SingletonHolder. It opens nothing, which is why
	 * init has to run before any database call.
	 */
	private DBManager() {
	}

	/**
	 * The null check keeps the first DBHelper. checkDB then opens the database right away, so the
	 * connection is ready before the first query.
	 */
	public void init(Context context) {
		if (helper == null)
			helper = new DBHelper(context);
		checkDB();
	}

	/**
	 * Reads the db field directly without checkDB, so it needs init to have run first; before that
	 * db is null and the call throws NullPointerException.
	 */
	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Opens lazily and recovers after closeDB. When db was never set or has been closed, it asks
	 * the helper for a writable database; otherwise it reuses the current one.
	 */
	public void checkDB() {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
	}

	/**
	 * Deletes the clock row with this id. It returns true only when exactly one row went away, so
	 * an id with no row gives false.
	 */
	public boolean removeClock(int id) {
		checkDB();
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete("tb_clock", whereClause, whereArgs);
		return result == 1;
	}

	/**
	 * Inserts a new clock row from every Clock field except its id, which the insert leaves to the
	 * table. The insert result is not returned, so the caller cannot see whether the row was
	 * added.
	 */
	public void addNewClock(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("msg", clock.getMsg());
		cv.put("alarmTime", clock.getAlarmTime());
		// Boolean fields go in through ContentValues. getClock and getAllClock read them back as
		// integers, where 1 means true.
		cv.put("open", clock.isOpen());
		cv.put("repeat", clock.isRepeat());
		cv.put("vibrate", clock.isVibrate());
		cv.put("alarmMusic", clock.getAlarmMusic());
		cv.put("musicTitle", clock.getMusicTitle());
		cv.put("mon", clock.isMon());
		cv.put("tue", clock.isTue());
		cv.put("wed", clock.isWed());
		cv.put("thu", clock.isThu());
		cv.put("fri", clock.isFri());
		cv.put("sat", clock.isSat());
		cv.put("sun", clock.isSun());
		db.insert("tb_clock", null, cv);
	}

	/**
	 * Overwrites every stored field of the row whose id equals clock.getId(). If no row has that
	 * id, nothing changes and nothing reports it.
	 */
	public void updateClock(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("msg", clock.getMsg());
		cv.put("alarmTime", clock.getAlarmTime());
		cv.put("open", clock.isOpen());
		cv.put("repeat", clock.isRepeat());
		cv.put("vibrate", clock.isVibrate());
		cv.put("alarmMusic", clock.getAlarmMusic());
		cv.put("musicTitle", clock.getMusicTitle());
		cv.put("mon", clock.isMon());
		cv.put("tue", clock.isTue());
		cv.put("wed", clock.isWed());
		cv.put("thu", clock.isThu());
		cv.put("fri", clock.isFri());
		cv.put("sat", clock.isSat());
		cv.put("sun", clock.isSun());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	/**
	 * The single-field updaters from here to updateClockAlarmTime share one pattern. Each writes
	 * only its named column or columns on the row matching clock.getId() and leaves the other
	 * columns as stored. The Clock passed in therefore only needs a correct id and the changed
	 * value.
	 */
	public void updateClockVibrate(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("vibrate", clock.isVibrate());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	public void updateClockRepeat(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("repeat", clock.isRepeat());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	/**
	 * The music path and its title are written together, so the two columns stay in step.
	 */
	public void updateClockAlarmMusic(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("alarmMusic", clock.getAlarmMusic());
		cv.put("musicTitle", clock.getMusicTitle());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	/**
	 * day picks which weekday column to write: 1 for sun through 7 for sat, the same numbering as
	 * java.util.Calendar's DAY_OF_WEEK. For example, day 4 writes only wed, taken from
	 * clock.isWed(). A day outside 1 to 7 matches no case and adds no column to cv.
	 */
	public void updateClockDayInWeek(Clock clock, int day) {
		checkDB();
		ContentValues cv = new ContentValues();
		switch (day) {
		case 1:
			cv.put("sun", clock.isSun());
			break;
		case 2:
			cv.put("mon", clock.isMon());
			break;
		case 3:
			cv.put("tue", clock.isTue());
			break;
		case 4:
			cv.put("wed", clock.isWed());
			break;
		case 5:
			cv.put("thu", clock.isThu());
			break;
		case 6:
			cv.put("fri", clock.isFri());
			break;
		case 7:
			cv.put("sat", clock.isSat());
			break;
		}
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	public void updateClockOpen(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("open", clock.isOpen());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	public void updateClockAlarmTime(Clock clock) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("alarmTime", clock.getAlarmTime());
		db.update("tb_clock", cv, "id=?",new String[] { String.valueOf(clock.getId()) });
	}

	/**
	 * Looks up one clock by id and returns null when no row matches. Only the first cursor row is
	 * read, and the returned Clock carries the id passed in rather than one read from the row.
	 */
	public Clock getClock(int id) {
		checkDB();
		String sql = "SELECT * FROM tb_clock WHERE id=? ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		Clock clock = null;
		if (cursor.moveToNext()) {
			String msg = cursor.getString(cursor.getColumnIndex("msg"));
			long alarmTime = cursor.getLong(cursor.getColumnIndex("alarmTime"));
			// Each flag column comes back as an integer. Only 1 gives true; 0 or any other value
			// gives false.
			boolean open = cursor.getInt(cursor.getColumnIndex("open")) == 1 ? true
					: false;
			boolean repeat = cursor.getInt(cursor.getColumnIndex("repeat")) == 1 ? true
					: false;
			boolean vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) == 1 ? true
					: false;
			String alarmMusic = cursor.getString(cursor
					.getColumnIndex("alarmMusic"));
			String musicTitle = cursor.getString(cursor
					.getColumnIndex("musicTitle"));
			boolean mon = cursor.getInt(cursor.getColumnIndex("mon")) == 1 ? true
					: false;
			boolean tue = cursor.getInt(cursor.getColumnIndex("tue")) == 1 ? true
					: false;
			boolean wed = cursor.getInt(cursor.getColumnIndex("wed")) == 1 ? true
					: false;
			boolean thu = cursor.getInt(cursor.getColumnIndex("thu")) == 1 ? true
					: false;
			boolean fri = cursor.getInt(cursor.getColumnIndex("fri")) == 1 ? true
					: false;
			boolean sat = cursor.getInt(cursor.getColumnIndex("sat")) == 1 ? true
					: false;
			boolean sun = cursor.getInt(cursor.getColumnIndex("sun")) == 1 ? true
					: false;

			clock = new Clock(id, msg, alarmTime, open, repeat, vibrate,
					alarmMusic, musicTitle, mon, tue, wed, thu, fri, sat, sun);
		}
		// The cursor is closed on both the found and the not-found path before returning.
		cursor.close();
		return clock;
	}

	/**
	 * Returns all clocks with the newest id first. The list is pre-sized to the cursor's row
	 * count; an empty table yields an empty list, never null.
	 */
	public ArrayList<Clock> getAllClock() {
		checkDB();
		String sql = "SELECT * FROM tb_clock ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<Clock> clocks = new ArrayList<Clock>(cursor.getCount());
		while (cursor.moveToNext()) {
			// Unlike getClock, this reader takes the id from the row itself, because there is no
			// single id to reuse.
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String msg = cursor.getString(cursor.getColumnIndex("msg"));
			long alarmTime = cursor.getLong(cursor.getColumnIndex("alarmTime"));
			boolean open = cursor.getInt(cursor.getColumnIndex("open")) == 1 ? true
					: false;
			boolean repeat = cursor.getInt(cursor.getColumnIndex("repeat")) == 1 ? true
					: false;
			boolean vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) == 1 ? true
					: false;
			String alarmMusic = cursor.getString(cursor
					.getColumnIndex("alarmMusic"));
			String musicTitle = cursor.getString(cursor
					.getColumnIndex("musicTitle"));
			boolean mon = cursor.getInt(cursor.getColumnIndex("mon")) == 1 ? true
					: false;
			boolean tue = cursor.getInt(cursor.getColumnIndex("tue")) == 1 ? true
					: false;
			boolean wed = cursor.getInt(cursor.getColumnIndex("wed")) == 1 ? true
					: false;
			boolean thu = cursor.getInt(cursor.getColumnIndex("thu")) == 1 ? true
					: false;
			boolean fri = cursor.getInt(cursor.getColumnIndex("fri")) == 1 ? true
					: false;
			boolean sat = cursor.getInt(cursor.getColumnIndex("sat")) == 1 ? true
					: false;
			boolean sun = cursor.getInt(cursor.getColumnIndex("sun")) == 1 ? true
					: false;

			Clock clock = new Clock(id, msg, alarmTime, open, repeat, vibrate,
					alarmMusic, musicTitle, mon, tue, wed, thu, fri, sat, sun);
			clocks.add(clock);
		}
		cursor.close();
		return clocks;
	}

	/**
	 * Applies the same exactly-one-row rule as removeClock to tb_dict.
	 */
	public boolean removeDict(int id) {
		checkDB();
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete("tb_dict", whereClause, whereArgs);
		return result == 1;
	}

	/**
	 * Adds a word with its translation and add time. Nothing here checks for an existing word;
	 * isDictExist is the separate test for that.
	 */
	public void insertDict(Dict dict) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("addTime", dict.getAddTime());
		cv.put("word", dict.getWord());
		cv.put("translate", dict.getTranslate());
		db.insert("tb_dict", null, cv);
	}

	/**
	 * True when at least one tb_dict row has exactly this word. The cursor only steps to the first
	 * row, so how many rows match does not matter.
	 */
	public boolean isDictExist(String word) {
		checkDB();
		String sql = "SELECT * FROM tb_dict where word=?";
		Cursor cursor = db.rawQuery(sql, new String[] { word });
		if (cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Lists saved words newest id first, reading only the four columns named in the SELECT.
	 */
	public ArrayList<Dict> getAllDict() {
		checkDB();
		String sql = "SELECT id, addTime,word,translate FROM tb_dict ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<Dict> dicts = new ArrayList<Dict>(cursor.getCount());
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			long addTime = cursor.getLong(cursor.getColumnIndex("addTime"));
			String word = cursor.getString(cursor.getColumnIndex("word"));
			String translate = cursor.getString(cursor
					.getColumnIndex("translate"));
			Dict dict = new Dict(id, addTime, word, translate);
			dicts.add(dict);
		}
		cursor.close();
		return dicts;
	}

	/**
	 * Applies the same exactly-one-row rule to tb_every_day.
	 */
	public boolean removeSentence(int id) {
		checkDB();
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete("tb_every_day", whereClause, whereArgs);
		return result == 1;
	}

	/**
	 * Stores a sentence's date, both texts and audio address. It does no duplicate check;
	 * isSentenceExist does that separately.
	 */
	public void insertSentence(EveryDaySentence sentence) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("pubDate", sentence.getPubDate());
		cv.put("en", sentence.getEn());
		cv.put("ch", sentence.getCh());
		cv.put("mp3Url", sentence.getMp3Url());
		db.insert("tb_every_day", null, cv);
	}

	/**
	 * A sentence counts as present only when pubDate and mp3Url both match the same row. A row
	 * with the same date but another mp3Url gives false. The inputs are logged before the query.
	 */
	public boolean isSentenceExist(String pubDate, String mp3Url) {
		checkDB();
		Log.d(TAG, "pubDate " + pubDate + " mp3Url" +mp3Url);
		String sql = "SELECT * FROM tb_every_day where pubDate=? AND mp3Url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { pubDate, mp3Url });
		if (cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Returns every stored sentence newest id first, each built from the five selected columns.
	 */
	public ArrayList<EveryDaySentence> getAllEveryDaySentence() {
		checkDB();
		String sql = "SELECT id, pubDate,en,ch,mp3Url FROM tb_every_day ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<EveryDaySentence> sentences = new ArrayList<EveryDaySentence>(
				cursor.getCount());
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String pubDate = cursor.getString(cursor.getColumnIndex("pubDate"));
			String en = cursor.getString(cursor.getColumnIndex("en"));
			String ch = cursor.getString(cursor.getColumnIndex("ch"));
			String mp3Url = cursor.getString(cursor.getColumnIndex("mp3Url"));
			EveryDaySentence sentence = new EveryDaySentence(id, pubDate, en,
					ch, mp3Url);
			sentences.add(sentence);
		}
		cursor.close();
		return sentences;
	}

	/**
	 * Applies the same exactly-one-row rule to tb_sign_in.
	 */
	public boolean removeSignIn(int id) {
		checkDB();
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete("tb_sign_in", whereClause, whereArgs);
		return result == 1;
	}

	/**
	 * signTime is written as its decimal text; for example, 86400000 becomes the string
	 * "86400000". getAllSignIn reads the same column back with getLong.
	 */
	public void addSignIn(long signTime, String en, String ch) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("signTime", String.valueOf(signTime));
		cv.put("en", en);
		cv.put("ch", ch);
		db.insert("tb_sign_in", null, cv);
	}

	/**
	 * True when any sign-in row has signTime greater than the given value, so passing a cut-off
	 * time asks whether any sign-in was recorded after it. The number is joined into the SQL text,
	 * not bound as an argument.
	 */
	public boolean isSignInToday(long signTime) {
        checkDB();
        String sql = "SELECT * FROM tb_sign_in where signTime > " + signTime;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

	/**
	 * Orders sign-ins by signTime, latest first, where the other list readers in this class order
	 * by id or date.
	 */
	public ArrayList<SignIn> getAllSignIn() {
		checkDB();
		String sql = "SELECT id, signTime,en,ch FROM tb_sign_in ORDER BY signTime DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<SignIn> signTimes = new ArrayList<SignIn>(cursor.getCount());
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			long signTime = cursor.getLong(cursor.getColumnIndex("signTime"));
			String en = cursor.getString(cursor.getColumnIndex("en"));
			String ch = cursor.getString(cursor.getColumnIndex("ch"));
			SignIn signIn = new SignIn(id, signTime, en, ch);
			signTimes.add(signIn);
		}
		cursor.close();
		return signTimes;
	}

	/**
	 * Returns the items whose playList column equals 1, newest date first.
	 */
	public ArrayList<Catelog> getAllPlayList() {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE playList=1 ORDER BY date DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<Catelog> catelogs = new ArrayList<Catelog>();
		while(cursor.moveToNext()){
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			// date holds milliseconds and is turned back into a java.util.Date. Each has* flag
			// below is true for any non-zero integer, unlike the clock readers, which accept only
			// 1.
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
		}
		cursor.close();
		return catelogs;
	}

	/**
	 * Writes the playList value as given. getAllPlayList only picks rows where it equals exactly
	 * 1.
	 */
	public void setPlayList(int catelogId, int playList) {
		checkDB();
		ContentValues values = new ContentValues();
		values.put("playList", playList);
		db.update("tb_catelog", values, "id=?", new String[]{String.valueOf(catelogId)});
	}
	
	/**
	 * Switches every item returned by getAllDownloadInTask to Commons.DOWNLOAD_STATE_PAUSE. Each
	 * one is fetched again by id and written back through updateCatelog, which rewrites all
	 * columns and also sets downloadDate to the current time. An empty task list leaves the table
	 * untouched.
	 */
	public void removeAllDownloading(){
		ArrayList<Catelog> catelogs = getAllDownloadInTask();
		int count = catelogs.size();
		Catelog catelog;
		for(int i=0;i<count;i++){
			catelog = getCatelogById(catelogs.get(i).getId());
			catelog.setDownloadState(Commons.DOWNLOAD_STATE_PAUSE);
			updateCatelog(catelog);
		}
	}
	
	/**
	 * Returns the items whose downloadState is the literal 40, newest date first. Each row's state
	 * is also printed to standard output as it is read.
	 */
	public ArrayList<Catelog> getAllDownloaded() {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE downloadState=40 ORDER BY date DESC";
		Cursor cursor = db.rawQuery(sql, null);
		// The Catelog lists are not pre-sized from getCount; they grow as rows are added.
		ArrayList<Catelog> catelogs = new ArrayList<Catelog>();
		while(cursor.moveToNext()){
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
			
			System.out.println(catelog.getDownloadState());
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Returns the items in state 20 or 30, newest date first, printing each state as it is read.
	 */
	public ArrayList<Catelog> getAllDownloading() {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE downloadState in (20,30) ORDER BY date DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<Catelog> catelogs = new ArrayList<Catelog>();
		while(cursor.moveToNext()){
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
			
			System.out.println(catelog.getDownloadState());
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Returns the items in state 20, 30, 50 or 60, newest id first. removeAllDownloading pauses
	 * exactly this set.
	 */
	public ArrayList<Catelog> getAllDownloadInTask() {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE downloadState in (20,30,50,60) ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<Catelog> catelogs = new ArrayList<Catelog>();
		while(cursor.moveToNext()){
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
			
			System.out.println(catelog.getDownloadState());
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Returns the stored state for this id, or 0 when no row has the id.
	 */
	public int getDownloadState(int id){
		checkDB();
		String sql = "SELECT downloadState FROM tb_catelog WHERE id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		int downloadState = 0;
		if(cursor.moveToNext()){
			downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
		}
		cursor.close();
		return downloadState;
	}

	/**
	 * Writes only the downloadState column for the row matching catelog.getId(). The Catelog
	 * object itself is left unchanged.
	 */
	public void setDownloadState(Catelog catelog, int state) {
		checkDB();
		ContentValues values = new ContentValues();
		values.put("downloadState", state);
		db.update("tb_catelog", values, "id=?", new String[]{String.valueOf(catelog.getId())});
	}

	/**
	 * Removes every item of the category. It returns true when at least one row was deleted,
	 * whereas deleteCatelog requires exactly one.
	 */
	public boolean deleteCatelogByCategoryId(int categoryId) {
		checkDB();
		Log.d(TAG, "remove tb_catelog");
		String whereClause = "categoryId=?";
		String[] whereArgs = { String.valueOf(categoryId) };
		int result = db.delete("tb_catelog", whereClause, whereArgs);
		return result > 0;
	}
	
	public boolean deleteCatelog(int id) {
		checkDB();
		Log.d(TAG, "remove tb_catelog");
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		int result = db.delete("tb_catelog", whereClause, whereArgs);
		return result == 1;
	}

	/**
	 * Rewrites every column of the row matching catelog.getId() from the object. downloadDate is
	 * stamped with the current time whatever the object holds, so each update moves the item up in
	 * lists ordered by downloadDate DESC. getDate() must not be null. Returns true when a row
	 * matched.
	 */
	public boolean updateCatelog(Catelog catelog) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("categoryName", catelog.getCategoryName());
		// categoryId is written as its text form here, while the readers fetch the column with
		// getInt.
		cv.put("categoryId", String.valueOf(catelog.getCategoryId()));
		cv.put("title", catelog.getTitle());
		cv.put("date", catelog.getDate().getTime());
		cv.put("url", catelog.getUrl());
		cv.put("hasLRC", catelog.isHasLRC());
		cv.put("hasTran", catelog.isHasTran());
		cv.put("hasTXT", catelog.isHasTXT());
		cv.put("hasSound", catelog.isHasSound());
		cv.put("lrcURL", catelog.getLrcURL());
		cv.put("soundURL", catelog.getSoundURL());
		cv.put("txtURL", catelog.getTxtURL());
		cv.put("tranURL", catelog.getTranURL());
		cv.put("downloadState", catelog.getDownloadState());
		cv.put("playList", catelog.getPlayList());
		cv.put("downloadDate", System.currentTimeMillis());
		return db.update("tb_catelog", cv, "id=?", new String[] { String.valueOf(catelog.getId()) }) > 0;
	}
	
	/**
	 * Writes the same column set as updateCatelog but matches by url, so every row sharing that
	 * url is overwritten, including rows in other categories. It also stamps downloadDate with the
	 * current time.
	 */
	public boolean updateCatelogByUrl(Catelog catelog) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("categoryName", catelog.getCategoryName());
		cv.put("categoryId", String.valueOf(catelog.getCategoryId()));
		cv.put("title", catelog.getTitle());
		cv.put("date", catelog.getDate().getTime());
		cv.put("url", catelog.getUrl());
		cv.put("hasLRC", catelog.isHasLRC());
		cv.put("hasTran", catelog.isHasTran());
		cv.put("hasTXT", catelog.isHasTXT());
		cv.put("hasSound", catelog.isHasSound());
		cv.put("lrcURL", catelog.getLrcURL());
		cv.put("soundURL", catelog.getSoundURL());
		cv.put("txtURL", catelog.getTxtURL());
		cv.put("tranURL", catelog.getTranURL());
		cv.put("downloadState", catelog.getDownloadState());
		cv.put("playList", catelog.getPlayList());
		cv.put("downloadDate", System.currentTimeMillis());
		return db.update("tb_catelog", cv, "url=?", new String[] { String.valueOf(catelog.getUrl()) }) > 0;
	}
	
	/**
	 * Returns one category's items in state 40, newest date first.
	 */
	public ArrayList<Catelog> getCatelogOfflineByCategoryId(int categoryId) {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE categoryId=? AND downloadState=40 ORDER BY date DESC";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(categoryId) });
		ArrayList<Catelog> catelogs =new ArrayList<Catelog>();
		while (cursor.moveToNext()) {
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Returns the item with this id, or null when none exists. removeAllDownloading calls this
	 * once for each task-state row.
	 */
	public Catelog getCatelogById(int id) {
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		Catelog catelog = null;
		if (cursor.moveToNext()) {
			catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
		}
		cursor.close();
		return catelog;
	}

	/**
	 * Returns completed items grouped by ascending categoryId and, within a category, ordered by
	 * most recent downloadDate first. The state comes from Commons.DOWNLOAD_STATE_COMPLETE, bound
	 * as a string argument.
	 */
	public ArrayList<Catelog> getCatelogDownloadedSortByCategory() {
		Log.d(TAG, "getCatelogDownloadedSortByCategory()");
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE downloadState=? ORDER BY categoryId, downloadDate DESC";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(Commons.DOWNLOAD_STATE_COMPLETE) });
		ArrayList<Catelog> catelogs =new ArrayList<Catelog>();
		while (cursor.moveToNext()) {
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Applies the same completed-state filter without grouping, ordered by downloadDate alone,
	 * latest first.
	 */
	public ArrayList<Catelog> getCatelogDownloaded() {
		Log.d(TAG, "getCatelogDownloaded()");
		checkDB();
		String sql = "SELECT * FROM tb_catelog WHERE downloadState=? ORDER BY downloadDate DESC";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(Commons.DOWNLOAD_STATE_COMPLETE) });
		ArrayList<Catelog> catelogs =new ArrayList<Catelog>();
		while (cursor.moveToNext()) {
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
		}
		cursor.close();
		return catelogs;
	}

	/**
	 * count(id) always yields exactly one row, so moveToFirst succeeds, and a category with no
	 * items gives 0.
	 */
	public int getCatelogCountByCategoryId(int categoryId){
		checkDB();
		String sql = "SELECT count(id) FROM tb_catelog WHERE categoryId=?";
		Cursor cursor = db.rawQuery(sql,	new String[] { String.valueOf(categoryId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Pages through one category newest date first, counting currentPage from 0. For example,
	 * pageSize 20 and currentPage 2 give LIMIT 20 OFFSET 40, which returns the 41st to 60th rows.
	 * DISTINCT compares whole rows including id.
	 */
	public ArrayList<Catelog> getCatelogByCategoryId(int categoryId, int pageSize, int currentPage) {
		checkDB();
		String sql = "SELECT DISTINCT * FROM tb_catelog WHERE categoryId=? ORDER BY date DESC Limit ? Offset ?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(categoryId),String.valueOf(pageSize),String.valueOf(currentPage*pageSize) });
		ArrayList<Catelog> catelogs =new ArrayList<Catelog>();
		while (cursor.moveToNext()) {
			Catelog catelog = new Catelog();
			catelog.setId(cursor.getInt(cursor.getColumnIndex("id")));
			catelog.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			catelog.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			catelog.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
			catelog.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			catelog.setDate(new Date(date));
			
			int lrc = cursor.getInt(cursor.getColumnIndex("hasLRC"));
			int txt = cursor.getInt(cursor.getColumnIndex("hasTXT"));
			int tran = cursor.getInt(cursor.getColumnIndex("hasTran"));
			int sound = cursor.getInt(cursor.getColumnIndex("hasSound"));
			catelog.setHasLRC(lrc!=0);
			catelog.setHasSound(sound!=0);
			catelog.setHasTran(tran!=0);
			catelog.setHasTXT(txt!=0);
			
			catelog.setLrcURL(cursor.getString(cursor.getColumnIndex("lrcURL")));
			catelog.setSoundURL(cursor.getString(cursor.getColumnIndex("soundURL")));
			catelog.setTxtURL(cursor.getString(cursor.getColumnIndex("txtURL")));
			catelog.setTranURL(cursor.getString(cursor.getColumnIndex("tranURL")));
			catelog.setDownloadState(cursor.getInt(cursor.getColumnIndex("downloadState")));
			catelog.setPlayList(cursor.getInt(cursor.getColumnIndex("playList")));
			catelog.setDownloadDate(cursor.getLong(cursor.getColumnIndex("downloadDate")));
			catelogs.add(catelog);
		}
		cursor.close();
		return catelogs;
	}
	
	/**
	 * Adds one item and returns its new id. Unlike insertNew, it does not check isExist first.
	 */
	public int insertCatelog(Catelog catelog) {
		checkDB();
		ContentValues cv = new ContentValues();
		cv.put("categoryName", catelog.getCategoryName());
		cv.put("categoryId", String.valueOf(catelog.getCategoryId()));
		cv.put("title", catelog.getTitle());
		cv.put("date", catelog.getDate().getTime());
		cv.put("url", catelog.getUrl());
		cv.put("hasLRC", catelog.isHasLRC());
		cv.put("hasTran", catelog.isHasTran());
		cv.put("hasTXT", catelog.isHasTXT());
		cv.put("hasSound", catelog.isHasSound());
		cv.put("lrcURL", catelog.getLrcURL());
		cv.put("soundURL", catelog.getSoundURL());
		cv.put("txtURL", catelog.getTxtURL());
		cv.put("tranURL", catelog.getTranURL());
		// An item added this way starts as Commons.DOWNLOAD_STATE_COMPLETE, with playList 0 and
		// downloadDate set to now.
		cv.put("downloadState",Commons.DOWNLOAD_STATE_COMPLETE);
		cv.put("downloadDate",System.currentTimeMillis());
		cv.put("playList",0);
		db.insert("tb_catelog", null, cv);
		// last_insert_rowid() gives the rowid of the most recent insert on this connection.
		// Selecting it from tb_catelog returns one identical row per table row, and the first is
		// read; if the cursor is empty, id stays 0.
		String sql = "select last_insert_rowid() from tb_catelog";
		Cursor cursor = db.rawQuery(sql, null);
		int id = 0;
		if(cursor.moveToFirst()){
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}
	
	/**
	 * Merges a fetched list into tb_catelog and returns only how many rows were new. isExist
	 * decides by url plus categoryId. A new item is inserted as Commons.DOWNLOAD_STATE_ONLINE with
	 * playList 0. A known item gets its descriptive columns and downloadDate refreshed, keeping
	 * its stored downloadState, playList and categoryId. For example, three items of which one is
	 * known give two inserts, one update and a return value of 2.
	 */
	public int insertNew(ArrayList<Catelog> catelogs) {
		checkDB();
		int insertCount = 0;
		int updateCount = 0;
		Catelog catelog;
		ContentValues cv;
		for (int i = 0; i < catelogs.size(); i++) {
			catelog = catelogs.get(i);
			if (!isExist(catelog)) {
				cv = new ContentValues();
				cv.put("categoryName", catelog.getCategoryName());
				cv.put("categoryId", String.valueOf(catelog.getCategoryId()));
				cv.put("title", catelog.getTitle());
				cv.put("date", catelog.getDate().getTime());
				cv.put("url", catelog.getUrl());
				cv.put("hasLRC", catelog.isHasLRC());
				cv.put("hasTran", catelog.isHasTran());
				cv.put("hasTXT", catelog.isHasTXT());
				cv.put("hasSound", catelog.isHasSound());
				cv.put("lrcURL", catelog.getLrcURL());
				cv.put("soundURL", catelog.getSoundURL());
				cv.put("txtURL", catelog.getTxtURL());
				cv.put("tranURL", catelog.getTranURL());
				cv.put("downloadState", Commons.DOWNLOAD_STATE_ONLINE);
				cv.put("downloadDate",System.currentTimeMillis());
				cv.put("playList", 0);
				db.insert("tb_catelog", null, cv);
				insertCount++;
			} else {
				cv = new ContentValues();
				cv.put("categoryName", catelog.getCategoryName());
				cv.put("title", catelog.getTitle());
				cv.put("date", catelog.getDate().getTime());
				cv.put("url", catelog.getUrl());
				cv.put("hasLRC", catelog.isHasLRC());
				cv.put("hasTran", catelog.isHasTran());
				cv.put("hasTXT", catelog.isHasTXT());
				cv.put("hasSound", catelog.isHasSound());
				cv.put("lrcURL", catelog.getLrcURL());
				cv.put("soundURL", catelog.getSoundURL());
				cv.put("txtURL", catelog.getTxtURL());
				cv.put("tranURL", catelog.getTranURL());
				cv.put("downloadDate",System.currentTimeMillis());
				// The update matches on url alone, so every row holding that url is refreshed, not
				// only the row in this category.
				String whereClause = "url=?";
				String[] whereArgs = { String.valueOf(catelog.getUrl()) };
				db.update("tb_catelog", cv, whereClause, whereArgs);
				updateCount++;
			}
		}
		// Both counters are logged, but only insertCount is returned.
		Log.d(TAG, "insert count : "+insertCount);
		Log.d(TAG, "update count : "+updateCount);
		return insertCount;
	}

	/**
	 * True when some row has both this url and this categoryId. getCount checks the whole result,
	 * so stepping the cursor is not needed.
	 */
	public boolean isExist(Catelog catelog) {
		checkDB();
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM tb_catelog WHERE url=? AND categoryId=?",
						new String[] { catelog.getUrl(),
								String.valueOf(catelog.getCategoryId()) });
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Closes only an open connection, so repeated calls do nothing further. db keeps the closed
	 * object until the next checkDB replaces it.
	 */
	public void closeDB() {
		Log.d(TAG, "closeDB");
		if (db != null && db.isOpen())
			db.close();
	}

}
