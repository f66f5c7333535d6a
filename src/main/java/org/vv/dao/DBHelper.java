/*
 * Creates and migrates the app's SQLite database data.db at version 2 through SQLiteOpenHelper. On
 * a new install, onCreate builds five tables, each with an autoincrement id key. When an existing
 * database reports a lower version, onUpgrade adds the downloadDate column to tb_catelog instead.
 */
package org.vv.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper  extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";
	//得到context,数据库的key,游标工厂,版本
	private static final String DB_NAME="data.db";
	private static final int DB_VERSION=2;
	
	
	
	/**
	 * A null cursor factory means the default cursors are used. The file is opened lazily, so
	 * onCreate or onUpgrade runs on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context) {
		super(context,DB_NAME,null,DB_VERSION);
	}

	/**
	 * Runs only when data.db does not yet exist. Because each statement uses IF NOT EXISTS, a
	 * repeated call leaves existing tables untouched.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "DBHelper onCreate()");
		createClockTable(db);
		createSignInTable(db);
		createDictTable(db);
		createEveryDayTable(db);
		//VOA 
 		createCatelogTable(db);
	}

	private void createCatelogTable(SQLiteDatabase db) {
		// Already includes downloadDate, so a database created at version 2 needs no upgrade step.
		// SQLite gives the LONG columns NUMERIC affinity, so long values are stored as integers.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_catelog "
				+"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"categoryName VARCHAR,"
				+"categoryId INTEGER,"
				+"title VARCHAR,"
				+"date LONG,"
				+"url VARCHAR,"
				+"hasLRC INTEGER,"
				+"hasTran INTEGER,"
				+"hasTXT INTEGER,"
				+"hasSound INTEGER,"
				+"lrcURL VARCHAR,"
				+"soundURL VARCHAR,"
				+"txtURL VARCHAR,"
				+"tranURL VARCHAR,"
				+"downloadState INTEGER,"
				+"playList INTEGER,"
				+"downloadDate LONG)"
				);
	}

	private void createEveryDayTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_every_day " 
				+"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"pubDate VARCHAR,"
				+"en VARCHAR,"
				+"ch VARCHAR,"
				+"mp3Url)"
				);
	}

	
	private void createDictTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_dict "
				+"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"addTime LONG,"
				+"word VARCHAR,"
				+"translate VARCHAR)"
				);
	}
	
	private void createSignInTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_sign_in "
				+"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"signTime LONG,"
				+"en VARCHAR,"
				+"ch VARCHAR)"
				);
	}
	
	private void createClockTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_clock "
                    +"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    +"msg VARCHAR,"
                    +"alarmTime LONG,"
                    +"open INTEGER,"
                    +"repeat INTEGER,vibrate INTEGER,"
                    +"alarmMusic VARCHAR,musicTitle VARCHAR,"
                    +"mon INTEGER,tue INTEGER,wed INTEGER,thu INTEGER,fri INTEGER,sat INTEGER,sun INTEGER)"
                );
	}

	/**
	 * Does not look at oldVersion, so every upgrade from below version 2 runs this single ALTER
	 * TABLE.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 添加  下载日期字段
		db.execSQL("ALTER TABLE tb_catelog "
				+"ADD COLUMN downloadDate LONG"
				);
	}


}
