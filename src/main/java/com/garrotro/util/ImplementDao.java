/*
 * Caches bitmaps in a local SQLite database, one table per name the caller passes, keyed by the
 * image path. The helper is created lazily on the first db call. Each query or insert first
 * creates its table if needed, so onCreate and onUpgrade define no schema. Every method is
 * synchronized on the instance, so the lazy setup and table creation do not race.
 */
package com.garrotro.util;

import java.io.ByteArrayOutputStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 本地图片缓存（SQLite）：每张表按图片地址保存图片，首次使用时才打开数据库
 */
public class ImplementDao {
	private Context context;
	private SQLiteOpenHelper helper;

	public ImplementDao(Context context) {
		this.context = context;
	}

	private synchronized SQLiteDatabase db(String table) {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context.getApplicationContext(), "imgcache.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// The table name is spliced into the SQL text, so it must be a plain identifier.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (path TEXT PRIMARY KEY, img BLOB)");
		return db;
	}

	/** 查不到时返回 null */
	public synchronized Bitmap imgQuery(String table, String key) {
		Cursor c = db(table).rawQuery("SELECT img FROM " + table + " WHERE path = ?", new String[] { key });
		try {
			if (c.moveToFirst()) {
				byte[] data = c.getBlob(0);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			return null;
		} finally {
			c.close();
		}
	}

	public synchronized long imgInsert(String table, String key, Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Stored as lossless PNG; CONFLICT_REPLACE overwrites any row with the same path, and the
		// call returns the row id, or -1 on error.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		ContentValues values = new ContentValues();
		values.put("path", key);
		values.put("img", bos.toByteArray());
		return db(table).insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
