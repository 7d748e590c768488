/*
 * Keeps the app's local SQLite schema for posts, users and comments, plus a fourth table built
 * from the same definition as the posts table, and hands out one shared database connection.
 * Callers get the single helper from getInstance, then a connection from getMyWritableDatabase,
 * which opens the static handle on demand and adds one to a use counter. Each such call must be
 * paired with close, which subtracts one and only really closes the handle when the counter
 * reaches zero. Opening a database file that has no tables yet runs onCreate, which builds all
 * four tables.
 */
package com.velriza.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends SQLiteOpenHelper {

    public static final boolean LOGGING = true;
    /**
     * Tag under which logCursorInfo writes its output.
     */
    public static final String DEBUG_TAG = "My5";

    private static final String DATABASE_NAME = "my5.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column names are public so that queries and ContentValues elsewhere use the same strings as
     * the create statements below.
     */
    public static final String USER_COLUMN_ID = "id";
    public static final String USER_COLUMN_NAME = "name";
    public static final String USER_COLUMN_USER_NAME = "user_name";
    public static final String USER_COLUMN_COUNTRY = "country";
    public static final String USER_COLUMN_STATE = "state";
    public static final String USER_COLUMN_CITY = "city";
    public static final String USER_COLUMN_ABOUT_ME = "about_me";
    public static final String USER_COLUMN_GENDER = "gender";
    public static final String USER_COLUMN_AVATAR_URL = "avatar_url";

    //Counters
    public static final String USER_COLUMN_FOLLOWERS_COUNT = "followers_count";
    public static final String USER_COLUMN_FOLLOWING_COUNT = "following_count";
    public static final String USER_COLUMN_PRAYS_COUNT = "prays_count";

    //Social Indetifiers
    public static final String USER_COLUMN_FB_ID = "fb_id";
    public static final String USER_COLUMN_TWITTER_ID = "twitter_id";
    public static final String USER_COLUMN_GOOGLE_ID = "google_id";

    //Birth date
    public static final String USER_COLUMN_DAY = "day";
    public static final String USER_COLUMN_MONTH = "month";
    public static final String USER_COLUMN_YEAR = "year";
    public static final String USER_COLUMN_AGE = "age";

    public static final String USER_COLUMN_WEB = "web";
    public static final String USER_COLUMN_VIDEO = "video";
    public static final String USER_COLUMN_UNIT = "unit";

    //Interests
    public static final String USER_COLUMN_FAVOURITE_PRAYER = "favourite_prayer";
    public static final String USER_COLUMN_BOOK = "book";
    public static final String USER_COLUMN_MOVIE = "movie";
    public static final String USER_COLUMN_HOBBY = "hobby";

    //Education
    public static final String USER_COLUMN_SCHOOL = "school";
    public static final String USER_COLUMN_UNIVERSITY = "university";
    //Work
    public static final String USER_COLUMN_WORK = "work";
    public static final String USER_COLUMN_PROFESSION = "profession";
    public static final String USER_COLUMN_RELATIONSHIP_STATUS = "relationship_status";
    public static final String USER_COLUMN_LIVING_IN = "living_in";

    public static final String USER_COLUMN_SIGNUP_DATE = "signup_date";

    public static final String USER_COLUMN_NOTIFICATION_COUNT = "notifications_count";
    public static final String USER_COLUMN_FOLLOW = "follow";
    public static final String USER_COLUMN_SUBSCRIBER = "subscriber";

    //Prays table
    public static final String PRAY_COLUMN_INDEX = "_index";
    public static final String PRAY_COLUMN_ID = "id";
    public static final String PRAY_COLUMN_IS_REPRAY = "is_repray";
    public static final String PRAY_COLUMN_DATESTAMP = "datestamp";
    public static final String PRAY_COLUMN_AUTHOR_ID = "author";
    public static final String PRAY_COLUMN_AUTHOR_REPRAY_ID = "author_repray";
    public static final String PRAY_COLUMN_CONTENT = "content";
    public static final String PRAY_COLUMN_CAN_PRAY = "can_pray";
    public static final String PRAY_COLUMN_CAN_REPRAY = "can_repray";
    public static final String PRAY_COLUMN_IS_FAVOURITE = "is_favourite";
    public static final String PRAY_COLUMN_DATE_DUE = "date_due";
    public static final String PRAY_COLUMN_LANGUAGE = "language";
    public static final String PRAY_COLUMN_ORIGINAL_ID = "original_id";
    public static final String PRAY_COLUMN_PRAYS_COUNT = "prays_count";
    public static final String PRAY_COLUMN_LAT = "lat";
    public static final String PRAY_COLUMN_LON = "lon";
    public static final String PRAY_COLUMN_MY_FIVE_CHECKED = "my_five_checked";
    public static final String PRAY_COLUMN_PHOTO_URL = "photo_url";
    public static final String PRAY_COLUMN_MENTIONS = "mentions";
    public static final String PRAY_COLUMN_FEATURED = "featured";
    public static final String PRAY_COLUMN_CAN_PROMOTE = "can_promote";
    public static final String PRAY_COLUMN_CONTENT_TYPE = "content_type";
    public static final String PRAY_COLUMN_IS_SOLVED = "is_solved";
    public static final String PRAY_COLUMN_IS_POKED = "is_poked";
    public static final String PRAY_COLUMN_COMMENTS_COUNT = "comments_count";

    //Comments table
    public static final String COMMENT_COLUMN_ID = "id";
    public static final String COMMENT_COLUMN_PRAY_ID = "pray_id";
    public static final String COMMENT_COLUMN_DATESTAMP = "datestamp";
    public static final String COMMENT_COLUMN_AUTHOR_ID = "author";
    public static final String COMMENT_COLUMN_CONTENT = "content";
    public static final String COMMENT_COLUMN_LANGUAGE = "language";
    public static final String COMMENT_COLUMN_IS_SOLVED = "is_solved";
    public static final String COMMENT_COLUMN_IS_THANKED = "is_thanked";

    //Tables definitions
    public static final String TABLE_PRAYS = "prays";
    public static final String TABLE_USERS = "users";
    public static final String TABLE_COMMENTS = "comments";
    public static final String TABLE_MY_FIVE = "my_five";

    /**
     * One instance per process, created on the first getInstance call and never cleared.
     */
    private static DBHelper mInstance = null;
    /**
     * Counts open uses of the shared handle, and is only created by getInstance, so a helper built
     * through the public constructor before any getInstance call leaves it null.
     */
    private static AtomicInteger useCount;
    /**
     * Static so every caller shares one connection, and set to null by close once the last use is
     * released.
     */
    private static SQLiteDatabase mDataBase = null;

    // Database creation SQL statement
    private static final String DATABASE_CREATE_TABLE_PRAYS(String tableName) {
        // Builds the statement from a table name so that prays and my_five share this schema, and
        // the UNIQUE clause makes an insert with an existing id remove the old row first. For
        // example, inserting id 42 twice leaves one row whose _index is newer than the first one,
        // because autoincrement never reuses a key. The lat and lon columns have integer affinity,
        // so 40.5 is stored as a real but 40.0 becomes the integer 40.
        return
                "create table if not exists "
                        + tableName
                        + "("
                        + PRAY_COLUMN_INDEX + " integer primary key autoincrement, "
                        + PRAY_COLUMN_ID + " integer, "
                        + PRAY_COLUMN_IS_REPRAY + " integer, "
                        + PRAY_COLUMN_DATESTAMP + " integer, "
                        + PRAY_COLUMN_AUTHOR_ID + " integer, "
                        + PRAY_COLUMN_AUTHOR_REPRAY_ID + " integer, "
                        + PRAY_COLUMN_CONTENT + " text, "
                        + PRAY_COLUMN_CAN_PRAY + " integer, "
                        + PRAY_COLUMN_CAN_REPRAY + " integer, "
                        + PRAY_COLUMN_IS_FAVOURITE + " integer, "
                        + PRAY_COLUMN_DATE_DUE + " text, "
                        + PRAY_COLUMN_LANGUAGE + " text, "
                        + PRAY_COLUMN_ORIGINAL_ID + " text, "
                        + PRAY_COLUMN_PRAYS_COUNT + " integer, "
                        + PRAY_COLUMN_LAT + " integer, "
                        + PRAY_COLUMN_LON + " integer, "
                        + PRAY_COLUMN_MY_FIVE_CHECKED + " integer, "
                        + PRAY_COLUMN_PHOTO_URL + " text, "
                        + PRAY_COLUMN_MENTIONS + " text, "
                        + PRAY_COLUMN_FEATURED + " integer, "
                        + PRAY_COLUMN_CAN_PROMOTE + " integer, "
                        + PRAY_COLUMN_CONTENT_TYPE + " text, "
                        + PRAY_COLUMN_IS_SOLVED + " integer, "
                        + PRAY_COLUMN_IS_POKED + " integer, "
                        + PRAY_COLUMN_COMMENTS_COUNT + " integer, "
                        + "UNIQUE(" + PRAY_COLUMN_ID + ") ON CONFLICT REPLACE"
                        + ");";
    }


    /**
     * The users table has no primary key of its own, and its UNIQUE id with ON CONFLICT REPLACE
     * turns a second insert of the same user id into a replacement of the whole row, so columns
     * not given in the new insert become null.
     */
    private static final String DATABASE_CREATE_TABLE_USERS(String tableName) {
        return
                "create table if not exists "
                        + tableName
                        + "("
                        + USER_COLUMN_ID + " integer, "
                        + USER_COLUMN_NAME + " text, "
                        + USER_COLUMN_USER_NAME + " text, "
                        + USER_COLUMN_COUNTRY + " text, "
                        + USER_COLUMN_STATE + " text, "
                        + USER_COLUMN_CITY + " text, "
                        + USER_COLUMN_ABOUT_ME + " text, "
                        + USER_COLUMN_GENDER + " text, "
                        + USER_COLUMN_AVATAR_URL + " text, "
                        + USER_COLUMN_FOLLOWERS_COUNT + " integer, "
                        + USER_COLUMN_FOLLOWING_COUNT + " integer, "
                        + USER_COLUMN_PRAYS_COUNT + " integer, "
                        + USER_COLUMN_FB_ID + " text, "
                        + USER_COLUMN_TWITTER_ID + " text, "
                        + USER_COLUMN_GOOGLE_ID + " text, "
                        + USER_COLUMN_DAY + " integer, "
                        + USER_COLUMN_MONTH + " integer, "
                        + USER_COLUMN_YEAR + " integer, "
                        + USER_COLUMN_AGE + " integer, "
                        + USER_COLUMN_WEB + " text, "
                        + USER_COLUMN_VIDEO + " text, "
                        + USER_COLUMN_FAVOURITE_PRAYER + " text, "
                        + USER_COLUMN_BOOK + " text, "
                        + USER_COLUMN_MOVIE + " text, "
                        + USER_COLUMN_HOBBY + " text, "
                        + USER_COLUMN_SCHOOL + " text, "
                        + USER_COLUMN_UNIVERSITY + " text, "
                        + USER_COLUMN_WORK + " text, "
                        + USER_COLUMN_PROFESSION + " text, "
                        + USER_COLUMN_RELATIONSHIP_STATUS + " text, "
                        + USER_COLUMN_LIVING_IN + " text, "
                        + USER_COLUMN_SIGNUP_DATE + " text, "
                        + USER_COLUMN_NOTIFICATION_COUNT + " integer, "
                        + USER_COLUMN_FOLLOW + " integer, "
                        + USER_COLUMN_SUBSCRIBER + " integer, "
                        + USER_COLUMN_UNIT + " integer, "
                        + "UNIQUE(" + USER_COLUMN_ID + ") ON CONFLICT REPLACE"
                        + ");";
    }

    /**
     * The comments table has a fixed name and the same replace-on-duplicate-id rule as the other
     * tables, with pray_id linking each comment to a post by its server id, with no foreign key
     * enforcing it.
     */
    private static final String DATABASE_CREATE_TABLE_COMMENTS =
            "create table if not exists "
                    + TABLE_COMMENTS
                    + "("
                    + COMMENT_COLUMN_ID + " integer, "
                    + COMMENT_COLUMN_PRAY_ID + " integer, "
                    + COMMENT_COLUMN_DATESTAMP + " integer, "
                    + COMMENT_COLUMN_AUTHOR_ID + " integer, "
                    + COMMENT_COLUMN_CONTENT + " text, "
                    + COMMENT_COLUMN_LANGUAGE + " text, "
                    + COMMENT_COLUMN_IS_SOLVED + " integer, "
                    + COMMENT_COLUMN_IS_THANKED + " integer, "
                    + "UNIQUE(" + COMMENT_COLUMN_ID + ") ON CONFLICT REPLACE"
                    + ");";

    /**
     * Creating a helper does not open the file, which happens on the first getWritableDatabase
     * call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The class lock makes two threads that call at the same time get the same instance, and the
     * context is only used on the first call, so later arguments are ignored.
     */
    public static DBHelper getInstance(Context context) {
        synchronized (DBHelper.class) {
            if (mInstance == null) {
                mInstance = new DBHelper(context);
                // The counter starts at zero together with the instance.
                useCount =  new AtomicInteger();
            }
        }
        return mInstance;
    }

    /**
     * Synchronized with close so that the reopen check and the counter change are not interleaved
     * with a release.
     */
    public synchronized SQLiteDatabase getMyWritableDatabase(){
        // Reopens when close has nulled the handle or the connection was closed elsewhere, and
        // getWritableDatabase runs onCreate or onUpgrade as needed.
        if (mDataBase == null  || !mDataBase.isOpen()){
            mDataBase = getWritableDatabase();
        }

        // Every call counts as one use, including calls that reuse an open handle, so two calls
        // need two closes.
        if (useCount != null)
            useCount.incrementAndGet();

        return mDataBase;
    }

    /**
     * Returns whether the file was deleted, and returns false without doing anything when context
     * is null.
     */
    public boolean deleteDatabase(Context context){
        boolean deletedSucceed = false;
        if (context!= null) {
            // Closes the shared connection before deleting so that the file is not in use, and
            // leaves the use counter unchanged.
            if (mDataBase != null && mDataBase.isOpen())
                mDataBase.close();
            File dbFile = context.getDatabasePath(DATABASE_NAME);
            // File.delete returns false if the file is missing or could not be removed, and the
            // database is reopened in either case.
            deletedSucceed = dbFile.delete();
            // Reopening through this method builds a fresh, empty schema through onCreate and adds
            // one more use to the counter.
            getMyWritableDatabase();
        }
        return deletedSucceed;
    }

    @Override
    public synchronized void close(){
        // Starts at -1 so that, without a counter, the check below fails and nothing is closed.
        int counter = -1;

        if (useCount != null)
            counter = useCount.decrementAndGet();

        // Only the release that brings the count to exactly zero closes anything. For example,
        // after three gets the first two closes leave the count at 2 and then 1, and the third
        // closes the connection.
        if (counter == 0){
            super.close();
            // Clears the static handle so that the next getMyWritableDatabase opens a new
            // connection.
            if (mDataBase != null){
                mDataBase.close();
                mDataBase = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Errors while creating a table are printed and not rethrown, so the open still succeeds
        // and any statement after the failing one is not run.
        try {
            if (database != null) {
                database.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_PRAYS));
                database.execSQL(DATABASE_CREATE_TABLE_USERS(TABLE_USERS));
                database.execSQL(DATABASE_CREATE_TABLE_COMMENTS);
                // my_five gets exactly the posts layout, including the replace-on-duplicate-id
                // rule.
                database.execSQL(DATABASE_CREATE_TABLE_PRAYS(TABLE_MY_FIVE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        try {
            // Reruns onCreate, whose create-if-not-exists statements only add tables that are
            // missing and leave existing tables, their columns and their rows as they are.
            if (db != null && newVersion > oldVersion) {
                onCreate(db);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for log inter cursor object info
     * @param cursor Cursor to be logged
     */
    public static void logCursorInfo(Cursor cursor){
      	/*
    	 * Utility method for logging interval Cursor info
    	 */
        String colHeader = " || ";
        // Writes the row and column counts, a header of column names and then one line per row to
        // the log, each value read with getString.
        String results = "";
        int rowsNumbers = cursor.getCount();
        int colsNumbers = cursor.getColumnCount();

        Log.i(DEBUG_TAG, "*** Cursor Begin ***  Results:" + rowsNumbers + " Columns: " + colsNumbers);

        // Each name is followed by a separator, so the columns id and name give the header " || id
        // || name || ".
        for (int i = 0; i < cursor.getColumnCount(); ++i)
            colHeader += cursor.getColumnName(i) + " || ";

        Log.i(DEBUG_TAG, "COLUMNS "+colHeader);

        // Moves the caller's cursor, which ends up past the last row, so callers that read it
        // afterwards must reposition it. On an empty cursor moveToFirst fails, isAfterLast is
        // already true and only the begin, header and end lines are written.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            results = " || ";
            for (int i=0; i<cursor.getColumnCount(); i++){
                // A null column value appears as the text null, since string concatenation turns
                // the null reference into that word.
                results += cursor.getString(i) + " || ";
            }

            // getPosition gives the zero-based row number, so the first row is logged as Row 0.
            Log.i(DEBUG_TAG, "Row " + cursor.getPosition() + ": " +  results);
            cursor.moveToNext();
        }

        Log.i(DEBUG_TAG, "*** Cursor End ***");
    }
}
