/*
 * Declares a data-access contract over one table: insert an object, update or delete rows by where
 * clause and arguments, fetch one or many rows with grouping and ordering, count rows, clear the
 * table, and release resources.
 */
package com.uc.sqlite;

import android.content.ContentValues;

import java.util.ArrayList;

public interface DbDaoInterface {
    long insertData(Object p_data);

    int updateData(ContentValues p_data, String where, String[] whereArgs);

    int deleteData(String p_id, String[] p_param);

    Object getData(String where, String[] whereArgs,
                   String groupBy, String having, String orderBy);

    ArrayList<Object> getDatas(String where,
                               String[] whereArgs, String groupBy, String having, String orderBy);

    int getCount();

    int clearTableDatas();

    void onDestroy();
}
