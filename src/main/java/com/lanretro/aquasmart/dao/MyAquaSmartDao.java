/*
 * Keeps one shared writable SQLiteDatabase handle taken from the SQLiteHelper singleton; callers
 * get the single instance from getInstance and call openDBIfClosed before queries.
 */
package com.lanretro.aquasmart.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class MyAquaSmartDao {

	public static final String TAG = MyAquaSmartDao.class.getName();
	private static final String USER_ID_PRE_CONTER ="user";
	private static final String DEVICE_UNIQUE_ID ="u_id";

	private static MyAquaSmartDao _instance;
	private SQLiteDatabase database;
	private static Context context;
	private SQLiteHelper dbHelper =null;

	private MyAquaSmartDao(){

		if(dbHelper==null){
			dbHelper = SQLiteHelper.getInstance();
		}
	}

	public static synchronized MyAquaSmartDao getInstance(){

		if(_instance == null){
			synchronized (MyAquaSmartDao.class) {
				if(_instance == null){
					_instance = new MyAquaSmartDao();
				}
			}
		}

		return _instance;
	}


	/**
	 * Reports false until open has stored a handle, without touching the helper.
	 */
	public boolean isOpen(){

		if(database!=null){
			return database.isOpen();
		} else {
			return false;
		}
	}

	// Open Database
	public void open() throws SQLException {

		// When the helper is still null this call only fetches it, so the database is opened on
		// the next call.
		if(dbHelper==null){
			dbHelper = SQLiteHelper.getInstance();
		} else {
			database = dbHelper.getWritableDatabase();
		}
	}

	// Close Database
	public void close() {

		if(dbHelper!=null){
			dbHelper.close();
		}
	}

	/**
	 * Calls open only when isOpen reports no live handle.
	 */
	public void openDBIfClosed(){

		if(!isOpen()){
			open();
		}
	}

	public static void onCreate(SQLiteDatabase database) {

	}

}
