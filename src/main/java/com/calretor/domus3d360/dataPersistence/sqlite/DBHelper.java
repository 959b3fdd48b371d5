/*
 * Opens the app's SQLite database and, on first creation, runs the CREATE TABLE statements built
 * by the two v1 table descriptors. It also owns one v1 Queries instance bound to itself, which
 * callers reach through getQueries.
 */
package com.calretor.domus3d360.dataPersistence.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretor.domus3d360.dataPersistence.sqlite.structure.v1.Queries;
import com.calretor.domus3d360.dataPersistence.sqlite.structure.v1.TAttachment;
import com.calretor.domus3d360.dataPersistence.sqlite.structure.v1.TProject;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "DS3D360";
    private static final int DATABASE_VERSION = 1;
    private Queries query;

    public DBHelper(Context con) {
        super(con, DATABASE_NAME , null, DATABASE_VERSION);
        // The Queries object keeps this helper and asks it for a readable or writable database on
        // each call.
        query = new Queries(this);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TProject.get().create());
        db.execSQL(TAttachment.get().create());
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // non gestito
    }

    public Queries getQueries() {
        return query;
    }

}
