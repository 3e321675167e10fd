/*
 * Thin SQLiteOpenHelper whose only schema is the t_detect table of typed sample blobs.
 */
package com.uc.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the sample database that SqlUtilities copied from assets; makes its table when missing.
 */
public class SQLDBHelper extends SQLiteOpenHelper
{

    public SQLDBHelper(Context p_context, String p_strName, CursorFactory p_factory, int p_nVersion)
    {
        super(p_context, p_strName, p_factory, p_nVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase p_db)
    {
        // IF NOT EXISTS keeps a copied database's table and rows when onCreate runs on it.
        p_db.execSQL("CREATE TABLE IF NOT EXISTS t_detect (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "f_type TEXT, f_data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase p_db, int p_nOldVersion, int p_nNewVersion)
    {
        // Upgrading reuses onCreate, so an existing table and its rows are left as they are.
        onCreate(p_db);
    }
}
