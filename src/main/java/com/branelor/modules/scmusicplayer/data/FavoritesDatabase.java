/*
 * Stores favorite songs in a local SQLite table, one row per (fav_id, categ_id, song_id) triple,
 * behind one process-wide helper whose file name is built from a suffix. Reads use parameterized
 * queries that return FavoriteEntry lists or a yes/no flag. Writes insert or delete a single
 * triple inside a transaction. Every query method catches and logs its own exceptions, so failures
 * show up as empty lists or false rather than as thrown errors. addFavorite calls isFavorite
 * first, so that check, not the schema, keeps duplicate triples out.
 */
package com.branelor.modules.scmusicplayer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.branelor.modules.scmusicplayer.media.FavoriteEntry;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase extends SQLiteOpenHelper {
    private static FavoritesDatabase instance;
    /**
     * Reassigned on every getInstance call before the private constructor can read it, so the
     * constructor never sees this starting value; the field is shared by all callers.
     */
    private static String DATABASE_NAME = "noName";
    private static final int DATABASE_VERSION = 1;

    private FavoritesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The application context is
     * stored so the singleton never holds on to the caller's context. A call with another suffix
     * opens that suffix's database in its place.
     */
    public static synchronized FavoritesDatabase getInstance(Context context, String dbSuffix) {
        // Must run before the constructor below, because the constructor passes this static field
        // to SQLiteOpenHelper. For a suffix "abc" the file is "abc_fav_database.db".
        DATABASE_NAME = dbSuffix + "_fav_database.db";
        // Reuse is decided against the live instance's name; a caller still holding an earlier
        // returned instance keeps using that older file.
        if (instance == null || !DATABASE_NAME.equals(instance.getDatabaseName())) {
            instance = new FavoritesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns every row stored under idFav, across all categories, in cursor order. An unknown id
     * gives an empty list, and on an exception the rows read so far are returned.
     */
    List<FavoriteEntry> getFavorites(String idFav) {
        List<FavoriteEntry> favorites = new ArrayList<>();

        String favSelectAll =
                String.format("SELECT * FROM  %s WHERE %s = ? ",
                        "favorites",
                        "fav_id");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(favSelectAll, new String[]{idFav});
            if (cursor.moveToFirst()) {
                do {
                    String categoryName = cursor.getString(cursor.getColumnIndex("categ_id"));
                    String songUrl = cursor.getString(cursor.getColumnIndex("song_id"));
                    // The favId in each entry is the argument rather than the column value; the
                    // WHERE clause makes the two equal.
                    favorites.add(new FavoriteEntry(idFav, categoryName, songUrl));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FavoritesDatabaseHelper", "Error when read all", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favorites;
    }

    /**
     * Same as getFavorites but limited to one category; the category name in each entry is
     * likewise the argument.
     */
    List<FavoriteEntry> getFavoritesInCategory(String idFav, String categName) {
        List<FavoriteEntry> favorites = new ArrayList<>();

        String favSelectAll =
                String.format("SELECT * FROM  %s WHERE %s = ?  AND %s = ?",
                        "favorites",
                        "fav_id",
                        "categ_id");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(favSelectAll, new String[]{idFav, categName});
            if (cursor.moveToFirst()) {
                do {

                    String songUrl = cursor.getString(cursor.getColumnIndex("song_id"));
                    favorites.add(new FavoriteEntry(idFav, categName, songUrl));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FavoritesDatabaseHelper", "Error when read all", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favorites;
    }

    /**
     * True only when a new row was inserted. An identical existing row or a failed insert gives
     * false, so this method never stores the same triple twice. Synchronized so that the check and
     * the insert are one step for concurrent callers.
     */
    synchronized boolean addFavorite(String idFav, String categName, String songUrl) {
        if(!isFavorite(idFav,categName,songUrl)){
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try  {
                ContentValues values = new ContentValues();
                values.put("fav_id", idFav);
                values.put("categ_id", categName);
                values.put("song_id", songUrl);

                // insertOrThrow sends any write error to the catch, which logs it and falls
                // through to return false while endTransaction rolls back. On success the return
                // still runs the finally block, and endTransaction commits because
                // setTransactionSuccessful was called first.
                db.insertOrThrow("favorites", null, values);
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Log.e("FavoritesDatabaseHelper", "Error while trying to add", e);
            } finally {
                db.endTransaction();
            }
        }
    return false;
    }

    /**
     * SELECT EXISTS yields a single row holding 1 or 0. False comes back both when nothing matches
     * and when the query fails, so callers cannot tell these apart.
     */
    boolean isFavorite(String idFav, String categName, String songUrl){
        SQLiteDatabase db = getReadableDatabase();
        String favSelectAll =
                String.format("SELECT EXISTS(SELECT 1 FROM  %s WHERE %s = ? AND %s = ? AND %s = ? LIMIT 1)",
                        "favorites",
                        "fav_id",
                        "categ_id",
                        "song_id");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(favSelectAll, new String[]{idFav,categName,songUrl});
            if (cursor.moveToFirst()) {
               return  cursor.getInt(0) != 0;
            }
        } catch (Exception e) {
            Log.e("FavoritesDatabaseHelper", "Error while trying check exist", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes every row that matches the triple. The delete count is ignored, so true only means
     * nothing threw, even when no row matched. False follows a logged exception, with the
     * transaction rolled back.
     */
    boolean removeFavorite(String idFav, String categName, String songUrl) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("favorites", "fav_id =  ?  AND categ_id = ? AND song_id = ? ",
                    new String[]{idFav, categName, songUrl });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("FavoritesDatabaseHelper", "Error while trying to add", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id is the only key; the schema makes no column or triple unique and
        // declares no index.
        String CREATE_favorites_TABLE = "CREATE TABLE " + "favorites" +
                "(" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + // Define a primary key
                "fav_id" + " TEXT, " +
                "categ_id" + " TEXT, " +
                "song_id" + " TEXT " +
                ")";

        db.execSQL(CREATE_favorites_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and creates it empty again, so all stored favorites
        // are lost on upgrade.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + "favorites");
            onCreate(db);
        }
    }
}
