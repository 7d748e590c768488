/*
 * Reads and writes User rows in SQLite tables through the writable database that the DBHelper
 * singleton provides. Callers must call open() before any other method; until then db is null, and
 * every method returns its default instead: -1, null, false or an empty list. saveUser merges the
 * incoming user with the stored row of the same id, reading that row through getUser and
 * isFollowingStateDownloaded before it inserts. cursorToUser turns a cursor row into a User for
 * both reads. Every exception is printed and swallowed, never rethrown.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This class is the data source class of the application database table.
 * There are some basic methods to deal with the database table
 */

public class UserDBDataSource {

    // Database fields
    private SQLiteDatabase db;
    /**
     * Comes from DBHelper.getInstance, and db is taken from it only when open() runs.
     */
    private DBHelper dbHelper;

    public UserDBDataSource(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * If dbHelper is null, db keeps its previous value, which is null on a fresh instance, so
     * later calls do nothing.
     */
    public void open() throws SQLException {

        if (dbHelper != null){
            db = dbHelper.getMyWritableDatabase();
        }
    }

    /**
     * Closes through the helper; the db field itself is not reset here.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Returns the row id from insert, or -1 when db is null or any step throws. tableName lets the
     * same merge logic work on any table with these columns.
     */
    public long saveUser(User user, boolean saveFollowing, String tableName)
    {
        long rowsAffected = -1;

        try
        {
            int day = user.getDay();
            int month = user.getMonth();
            int year = user.getYear();
            int followersCount = user.getFollowers_count();
            int followingCount = user.getFollowing_count();
            int praysCount = user.getPrays_count();
            boolean isFollowing = false;
            User userOld = null;

            // Taken from the row already stored, before the insert, so it tells whether that row
            // had a non-null follow value.
            boolean isDownloadedNow = isFollowingStateDownloaded(user.getId(), tableName);

            // Counts that are all zero count as not supplied. Example: incoming 0/0/0 with a
            // stored 12/5/30 writes 12/5/30. Incoming 0/0/1 writes 0/0/1 as given, because only
            // the all-zero case falls back.
            if(followersCount == 0 && followingCount == 0 && praysCount == 0)
            {
                userOld = getUser(user.getId(), tableName);

                if(userOld != null)
                {
                    followersCount = userOld.getFollowers_count();
                    followingCount = userOld.getFollowing_count();
                    praysCount = userOld.getPrays_count();

                }
            }

            // Same all-zero fallback for the birth date. userOld is fetched at most once and
            // reused by later steps.
            if(day == 0 && month == 0 && year == 0)
            {
                if(userOld == null)
                {
                    userOld = getUser(user.getId(), tableName);
                }

                if(userOld != null)
                {
                    day = userOld.getDay();
                    month = userOld.getMonth();
                    year = userOld.getYear();
                }
            }

            // When the caller's own follow flag is not being saved, the stored follow value is
            // carried over. This happens only if the stored row actually had one.
            if(!saveFollowing)
            {
                if(isDownloadedNow)
                {
                    if(userOld == null)
                    {
                        userOld = getUser(user.getId(), tableName);
                    }

                    if(userOld != null)
                    {
                        isFollowing = userOld.isFollowing();
                    }
                }
            }


            ContentValues values = new ContentValues();
            values.put("id", user.getId());
            values.put("name", user.getName());
            values.put("user_name", user.getUser_name());
            values.put("country", user.getCountry());
            values.put("state", user.getState());
            values.put("city", user.getCity());
            values.put("about_me", user.getAbout_me());
            values.put("gender", user.getGender());
            values.put("avatar_url", user.getAvatar());
            values.put("followers_count", followersCount);
            values.put("following_count", followingCount);
            values.put("prays_count", praysCount);
            values.put("fb_id", user.getFb_id());
            values.put("twitter_id", user.getTwitter_id());
            values.put("google_id", user.getGoogle_id());
            values.put("day", day);
            values.put("month", month);
            values.put("year", year);
            values.put("age", user.getAge());
            values.put("web", user.getWeb());
            values.put("video", user.getVideo());
            values.put("favourite_prayer", user.getFavourite_prayer());
            values.put("book", user.getBook());
            values.put("movie", user.getMovie());
            values.put("hobby", user.getHobby());
            values.put("school", user.getSchool());
            values.put("university", user.getUniversity());
            values.put("work", user.getWork());
            values.put("profession", user.getProfession());
            values.put("relationship_status", user.getRelationship_status());
            values.put("living_in", user.getLiving_in());
            values.put("signup_date", user.getSignup_date());
            values.put("notifications_count", user.getNotifications_count());
            values.put("subscriber", user.isSubscriber() ? 1 : 0);
            values.put("unit", user.getUnit());

            // Three cases for follow. With saveFollowing, the user's flag is written as 1 or 0.
            // Without it, the stored value is copied when one exists. Otherwise follow is left out
            // of values entirely.
            if(saveFollowing)
            {
                values.put("follow", user.isFollowing() ? 1 : 0);
            }else
            {
                if(isDownloadedNow)
                {
                    values.put("follow", isFollowing);
                }
            }

            if(db != null)
            {
                // SQLiteDatabase.insert returns the new row id, or -1 on error. Whether a row with
                // the same id is replaced depends on the table's own constraints.
                rowsAffected = db.insert(tableName, null, values);
            }


        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Works only on the "users" table, whatever table saveUser was given. Returns the number of
     * rows deleted, which is 0 when the id is absent, or -1 when db is null or the delete throws.
     */
    public long deleteUser(long userId)
    {
        int rowsAffected = -1;

        try
        {

            if(db != null)
            {
                rowsAffected = db.delete("users", "id=?" ,
                        new String[] { String.valueOf(userId) });
            }


        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Returns null when db is not open, no row has this id, or the query throws. Only the first
     * matching row is mapped.
     */
    public User getUser(long userId, String tableName)
    {
        User user = null;
        Cursor cursor = null;

        try
        {
            if(db != null)
            {
                cursor = db.query(tableName, null, "id=?",
                        new String[] { String.valueOf(userId) }, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        user = cursorToUser(cursor);
                    }
                }
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            // Closed in finally, so the cursor is released on the exception path as well.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * True only when a row with this id exists and its follow column is not NULL. A missing row
     * gives false. A missing column gives index -1, which makes isNull throw; the exception is
     * caught and the result is false.
     */
    public boolean isFollowingStateDownloaded(long userId, String tableName)
    {
        boolean state = false;
        Cursor cursor = null;

        try
        {
            if(db != null)
            {
                cursor = db.query(tableName, null, "id=?",
                        new String[] { String.valueOf(userId) }, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndex("follow");
                        if(cursor.isNull(columnIndex))
                        {
                            state = false;
                        }else
                        {
                            state = true;
                        }
                    }
                }
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return state;
    }

    /**
     * Reads only the "users" table. Rows are sorted by name with SQLite's LOCALIZED collation, so
     * the order follows the device locale.
     */
    public ArrayList<User> getAllUsers()
    {
        ArrayList<User> arrayUsers = new ArrayList<User>();
        Cursor cursor = null;

        try
        {
            if(db != null)
            {
                cursor = db.query("users", null, null, null, null, null, "name COLLATE LOCALIZED ASC");

                if (cursor != null)
                {
                    // moveToFirst guards the do-while, so an empty cursor adds nothing and the
                    // method returns an empty list, never null.
                    if (cursor.moveToFirst()) {
                        do {
                            User user = cursorToUser(cursor);
                            arrayUsers.add(user);
                        }while (cursor.moveToNext());
                    }
                }
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return arrayUsers;
    }

    /**
     * A null where clause deletes every row in tableName and returns the count. The result is -1
     * only when db is null or the delete throws.
     */
    public long deleteAllUsers(String tableName)
    {
        int rowsAffected = -1;

        try
        {
            if(db != null)
            {
                rowsAffected = db.delete(tableName, null, null);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Maps the row the cursor is positioned on; the caller must move it there first. A null cursor
     * gives an empty User rather than null. Each column is looked up by name, so column order in
     * the table does not matter.
     */
    public User cursorToUser(Cursor cursor)
    {
        User user = new User();

        if(cursor != null) {
            user.setId(cursor.getLong(cursor.getColumnIndex("id")));
            user.setName(cursor.getString(cursor.getColumnIndex("name")));
            user.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
            user.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            user.setState(cursor.getString(cursor.getColumnIndex("state")));
            user.setCity(cursor.getString(cursor.getColumnIndex("city")));
            user.setAbout_me(cursor.getString(cursor.getColumnIndex("about_me")));
            user.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar_url")));
            user.setFollowers_count(cursor.getInt(cursor.getColumnIndex("followers_count")));
            user.setFollowing_count(cursor.getInt(cursor.getColumnIndex("following_count")));
            user.setPrays_count(cursor.getInt(cursor.getColumnIndex("prays_count")));
            user.setFb_id(cursor.getString(cursor.getColumnIndex("fb_id")));
            user.setTwitter_id(cursor.getString(cursor.getColumnIndex("twitter_id")));
            user.setGoogle_id(cursor.getString(cursor.getColumnIndex("google_id")));
            user.setDay(cursor.getInt(cursor.getColumnIndex("day")));
            user.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
            user.setYear(cursor.getInt(cursor.getColumnIndex("year")));
            user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
            user.setWeb(cursor.getString(cursor.getColumnIndex("web")));
            user.setVideo(cursor.getString(cursor.getColumnIndex("video")));
            user.setFavourite_prayer(cursor.getString(cursor.getColumnIndex("favourite_prayer")));
            user.setBook(cursor.getString(cursor.getColumnIndex("book")));
            user.setMovie(cursor.getString(cursor.getColumnIndex("movie")));
            user.setHobby(cursor.getString(cursor.getColumnIndex("hobby")));
            user.setSchool(cursor.getString(cursor.getColumnIndex("school")));
            user.setUniversity(cursor.getString(cursor.getColumnIndex("university")));
            user.setWork(cursor.getString(cursor.getColumnIndex("work")));
            user.setProfession(cursor.getString(cursor.getColumnIndex("profession")));
            user.setRelationship_status(cursor.getString(cursor.getColumnIndex("relationship_status")));
            user.setLiving_in(cursor.getString(cursor.getColumnIndex("living_in")));
            user.setSignup_date(cursor.getString(cursor.getColumnIndex("signup_date")));
            user.setNotifications_count(cursor.getInt(cursor.getColumnIndex("notifications_count")));
            // A NULL follow column reads as 0 through getInt, so a row with no known follow state
            // maps to false. Use isFollowingStateDownloaded to tell it apart from a real 0.
            user.setFollowing(cursor.getInt(cursor.getColumnIndex("follow")) == 1);
            // Stored as 1 or 0 by saveUser, so only a stored 1 maps back to true.
            user.setSubscriber(cursor.getInt(cursor.getColumnIndex("subscriber")) == 1);
            user.setUnit(cursor.getInt(cursor.getColumnIndex("unit")));
        }

        return user;
    }
}
