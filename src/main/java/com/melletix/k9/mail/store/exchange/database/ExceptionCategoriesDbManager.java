/*
 * Reads the categories attached to an Exception record. queryCategoryIds collects the CategoryId
 * values of that exception's rows in ExceptionCategories, and CategoryDbManager turns those ids
 * into Category objects. Only loading is done here.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Exception;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExceptionCategoriesDbManager {

    private static final String[] exceptionCategoriesProjection = new String[] {
            "ExceptionCategories.CategoryId",
            "ExceptionCategories.Exceptionid"};

    public static ArrayList<Category> loadExceptionCategories(final SQLiteDatabase db, final Exception e) {
        return CategoryDbManager.getCategoriesByIds(db, queryCategoryIds(db, e));
    }

    private static List<Long> queryCategoryIds(final SQLiteDatabase db, final Exception e) {

        // Ids are collected in a set so a category linked twice is fetched once; the resulting
        // list has no defined order.
        Set<Long> r = new HashSet<Long>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("ExceptionCategories");
        Cursor cursor = qb.query(db,
                exceptionCategoriesProjection,
                "ExceptionId = ?",
                new String[] {"" + e.getExceptionId()},
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                // Index 0 is the CategoryId column of the projection.
                r.add(cursor.getLong(0));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return new ArrayList<Long>(r);
    }
}
