/*
 * Keeps one SQLite database file that ships as an app asset. Construction copies the asset into
 * the app's databases directory and then opens it, and the handle s_db is shared by every query
 * method. The helpers run raw SQL, empty the detect table and reset its id counter, count rows,
 * store an asset's bytes as a blob under a type label, and export the stored blobs for one signal
 * type as numbered files. Query methods expect open to have succeeded. execSQL, getCount and
 * insertData catch failures and return false, 0 or -1.
 */
package com.uc.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.uc.prjcmn.PRJFUNC;
import com.evvinor.snoredetect.SoundEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqlUtilities
{

    private static final String TAG = "SqlUtilities";
    private Context context;


    public static class Column
    {
        /**
         * Column names in t_detect: the type label and the blob data.
         */
        public static final String F_alarm_type = "f_type";
        public static final String F_data = "f_data";
    }

    private final static String TABLE_NAME = "t_detect";


    public String DB_PATH = "";
    public String DB_NAME = "detect.ta";

    public final int DB_VERSION = 5;
    private final int MAX_BUF = 2048;


    private SQLDBHelper helper;
    private SQLiteDatabase s_db;


    /**
     * A files path such as ".../files" becomes ".../files/" and then ".../databases/". create runs
     * on every construction, so the file there is rewritten from the asset each time, and open is
     * tried only when that copy succeeds.
     */
    public SqlUtilities(Context _context)
    {//constructor
        DB_NAME = "detect_rel.ta";
        this.context = _context;
        DB_PATH = _context.getFilesDir().getPath();
        DB_PATH += "/";
        DB_PATH = DB_PATH.replace("/files/", "/databases/");
        if (create())
            open();
    }

    /**
     * Streams asset DB_NAME into DB_PATH + DB_NAME in MAX_BUF chunks until read returns 0 or less,
     * creating the directory first if needed. It returns true after the copy, and also when
     * available() reports nothing to copy. Any exception is logged and gives false.
     */
    private boolean create()
    {//copy the bundled database from assets
        InputStream is = null;
        byte[] buffer = new byte[MAX_BUF];
        boolean bRet = false;
        try
        {
            AssetManager am = this.context.getResources().getAssets();
            //open input stream
            is = am.open(DB_NAME, AssetManager.ACCESS_STREAMING);
            if (is.available() > 0)
            {
                File dir = new File(DB_PATH);
                File outfile = new File(DB_PATH + DB_NAME);
                int len = 0;
                if (!dir.exists())
                    dir.mkdirs();
                if (outfile.exists())
                    outfile.deleteOnExit();

                outfile.createNewFile();
                try (FileOutputStream fo = new FileOutputStream(outfile))
                {
                    while (true)
                    {
                        len = is.read(buffer);
                        if (len > 0)
                            fo.write(buffer, 0, len);
                        else
                            break;
                    }
                }
            }

            bRet = true;
        } catch (IOException e)
        {
            Log.e(TAG, "create():IOException:" + e.getMessage());
        } catch (SecurityException e)
        {
            Log.e(TAG, "create():SecurityException:" + e.getMessage());
        } catch (Exception e)
        {
            Log.e(TAG, "create():Exception:" + e.getMessage());
        } finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    Log.e(TAG, "create():finally:IOException:" + e.getMessage());
                } catch (Exception e)
                {
                    Log.e(TAG, "create():finally:Exception:" + e.getMessage());
                }
            }
        }
        return bRet;
    }

    /**
     * Reports whether the file can be opened read-write. Any failure, including a missing file,
     * gives false, and a handle that did open is closed at once.
     */
    private boolean isExist()
    {
        boolean bRet = false;
        SQLiteDatabase hasDB = null;
        try
        {
            hasDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            if (hasDB != null)
                bRet = true;

        } catch (SQLiteException e)
        {//db file does not exist
            Log.d(TAG, "isExist():SQLiteException" + e.getMessage());
        } catch (Exception e)
        {
            Log.d(TAG, "isExist():Exception" + e.getMessage());
        } finally
        {
            if (bRet == true)
                hasDB.close();
        }

        return bRet;
    }

    /**
     * Returns true at once if already open. Otherwise it makes sure the file exists, then opens it
     * through the helper, falling back to a read-only handle when a writable one throws
     * SQLException. The result reflects whether s_db ended up open.
     */
    public boolean open() throws SQLException
    {
        boolean bRet = false;
        if (isOpen())
        {
            bRet = true;
            return bRet;
        }

        //if db does not exist => create db
        if (isExist() == false)
            if (create() == false)
                return bRet;

        // Only DB_NAME is passed, not DB_PATH, together with DB_VERSION 5.
        helper = new SQLDBHelper(this.context, DB_NAME, null, DB_VERSION);
        try
        {
            s_db = helper.getWritableDatabase();
        } catch (SQLException e)
        {
            s_db = helper.getReadableDatabase();
        } catch (Exception e)
        {
            Log.e(TAG, "open():" + e.getMessage());
            return bRet;
        }
        bRet = isOpen();
        return bRet;
    }

    public boolean isOpen()
    {
        return (s_db == null) ? false : s_db.isOpen();
    }

    public void close()
    {
        if (s_db != null)
            s_db.close();
        if (helper != null)
            helper.close();
    }

    public SQLiteDatabase getSQLDBPointer()
    {
        return s_db;
    }

    /**
     * Returns false and logs the query on any exception, including when no database is open.
     */
    public boolean execSQL(String query)
    {
        boolean isExecute = false;
        try
        {
            s_db.execSQL(query);
            isExecute = true;
        } catch (Exception e)
        {
            Log.e(TAG, "sql query failed = " + query + "\n" + e.getMessage());
        }
        return isExecute;
    }

    /**
     * Row deletion comes first, and the sequence reset runs only when it succeeds.
     */
    public void initTable()
    {
        String query = "DELETE" + " FROM " + TABLE_NAME + ";";//remove all data

        if (execSQL(query))
            initPrimayKey(TABLE_NAME);
    }

    /**
     * Removing the table's row from SQLITE_SEQUENCE makes its AUTOINCREMENT ids start again from
     * 1. A failure is only logged by execSQL.
     */
    private void initPrimayKey(String p_table)
    {
        String query = "DELETE" + " FROM " + "SQLITE_SEQUENCE" + " WHERE " +
                "name = '" + p_table + "';";
        execSQL(query);
    }

    /**
     * Returns 0 when the query, cursor or table fails.
     */
    public int getCount(String tbname)
    {
        int count = 0;
        String sql = "SELECT COUNT(*) FROM " + tbname;
        Cursor cursor = null;
        try
        {
            cursor = s_db.rawQuery(sql, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }




    /**
     * Reads the whole asset at strFilePath and stores it with the type label. It returns the new
     * row id, or -1 when the asset cannot be read, which is not logged, or when the insert fails.
     */
    public long insertData(String strAlarmType,
                           String strFilePath)
    {
        long newID = -1;
        byte[] buffer;
        try (InputStream is = this.context.getAssets().open(strFilePath))
        {
            // Read the entire asset into a local byte buffer, up to its end.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[MAX_BUF];
            int len;
            while ((len = is.read(chunk)) > 0)
                bos.write(chunk, 0, len);
            buffer = bos.toByteArray();
        }catch (Exception e)
        {
            return newID;
        }

        try
        {

            ContentValues values = new ContentValues();
            values.put(Column.F_alarm_type, strAlarmType);
            values.put(Column.F_data, buffer);
            newID = s_db.insert(TABLE_NAME, null, values);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return newID;
    }

    /**
     * Writes the blobs stored for one signal type into the temp detect directory for that signal
     * name. Signals whose index falls outside SIGNAL_NAMES are ignored.
     */
    public void getDetectData(PRJFUNC.Signal p_type)
    {
        int nSignal = PRJFUNC.ConvSignalToInt(p_type);
        if(nSignal < 0 || nSignal >= PRJFUNC.SIGNAL_NAMES.length)
            return;
        String strKey = PRJFUNC.SIGNAL_NAMES[nSignal];
        String []colums = {Column.F_alarm_type, Column.F_data};
        // The signal name is used as the LIKE pattern for the type column.
        String selection = String.format(Column.F_alarm_type + " LIKE '%s';", strKey);
        Cursor cursor = null;
        int index = 0;
        int limit_count = 40;
        String strDir = SoundEngine.RECORD_DIR + "/" + PRJFUNC.DETECT_TEMP_PATH + "/" + strKey;
        try
        {
            cursor = s_db.query(TABLE_NAME, colums,
                    selection, null, null, null, null, null);

            cursor.moveToFirst();
            int recordCount = 0;
            while (cursor.isAfterLast() == false)
            {
                String strRawName = cursor.getString(0);
                byte[] data = cursor.getBlob(1);
                //byte[]-->File
                if(index == 0)
                {
                    // The directory is created just before the first file, so a query with no rows
                    // creates nothing.
                    File dir = new File(strDir);
                    dir.mkdirs();
                }
                // Files are named Detect0.dat, Detect1.dat and so on in cursor order, replacing
                // files with the same names. Files with higher indices from earlier exports are
                // left in place.
                File f = new File(strDir + "/Detect" + index + ".dat");
                try (FileOutputStream fos = new FileOutputStream(f))
                {
                    fos.write(data);
                }
                index ++;
                recordCount ++;
                // The count is checked after it is incremented, so up to limit_count = 40 files are
                // written.
                if(recordCount >= limit_count)
                    break;
                cursor.moveToNext();
            }
        } catch (Exception e)
        {
            if(e != null && e.getMessage() != null)
                Log.e(TAG, e.getMessage());
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }
}
