/*
 * Opens the app's local SQLite file at schema version 1; creation and upgrade both do nothing, so
 * the database holds no tables and a version bump would change nothing.
 */
package com.taldazo.alumni.kyunggi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 앱의 로컬 DB. MainActivity와 함께 열리고 onDestroy에서 닫힌다.
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "alumni.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 아직 앱이 DB에 저장하는 정보는 없다.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
