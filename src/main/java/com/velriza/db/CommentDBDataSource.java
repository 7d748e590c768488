/*
 * Stores and loads the comments of one pray id in the "comments" table of the database that
 * DBHelper provides. Call open() before anything else: until then db is null, and the save, delete
 * and read methods do nothing and return -1 or an empty list. Writes build a ContentValues row
 * from a Comment's fields, and reads turn each row back into a Comment, looking up the author
 * through a UserDBDataSource. The save, delete and read methods catch exceptions and print them
 * instead of passing them on.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Comment;
import com.velriza.obj.User;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Provides access to the comment database. You open() the datasource before
 * you start using it, then close() the datasource when you're done.
 */
public class CommentDBDataSource {
	
	private SQLiteDatabase db;
	private DBHelper dbHelper;

	public CommentDBDataSource(Context context) {
		dbHelper = DBHelper.getInstance(context);
	}

	public void open() throws SQLException {
		if (dbHelper != null) {
			db = dbHelper.getMyWritableDatabase();
		}
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	public long saveComments(ArrayList<Comment> arrayComments, long pray_id) {
		
		// Only the last insert's row id is returned: -1 for an empty list, a null db, or a failed
		// last insert.
		long id = -1;
		try {
			if (db != null) {
				// The transaction commits the whole list at once; if an exception skips
				// setTransactionSuccessful, endTransaction in finally rolls back every insert.
				db.beginTransaction();
			}
			for (Comment comment : arrayComments) {
				if (comment != null) {
					ContentValues values = new ContentValues();
					values.put("id", comment.getId());
					values.put("pray_id", pray_id);
					values.put("datestamp", comment.getDatestamp());
					// With no user, the author column is left out of the row rather than set.
					if (comment.getUser() != null) {
						values.put("author", comment.getUser().getId());
					}
					values.put("content", comment.getContent());
					values.put("language", comment.getLanguage());
					// Booleans are stored as 1 or 0, and cursorToComment reads only 1 as true.
					values.put("is_solved", (comment.is_solved() ? 1 : 0));
					values.put("is_thanked", (comment.is_thanked() ? 1 : 0));
					if (db != null) {
						id = db.insert("comments", null, values);
					}
				}
			}
			if (db != null) {
				db.setTransactionSuccessful();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (db != null) {
				db.endTransaction();
			}
		}
		return id;
	}
	
	/**
	 * Builds the same row as saveComments but inserts it without a transaction.
	 */
	public long saveComment(Comment comment, long pray_id) {
		
		long id = -1;
		try {
			if (comment != null) {
				ContentValues values = new ContentValues();
				values.put("id", comment.getId());
				values.put("pray_id", pray_id);
				values.put("datestamp", comment.getDatestamp());
				if (comment.getUser() != null) {
					values.put("author", comment.getUser().getId());
				}
				values.put("content", comment.getContent());
				values.put("language", comment.getLanguage());
				values.put("is_solved", (comment.is_solved() ? 1 : 0));
				values.put("is_thanked", (comment.is_thanked() ? 1 : 0));
				if (db != null) {
					id = db.insert("comments", null, values);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return id;
	}
	
	public long deleteComment(long id) {
		long rows = -1;
		try {
			if (db != null) {
				// Returns how many rows matched the id, so 0 means nothing was deleted; -1 means
				// db was null or the delete threw.
				rows = db.delete("comments",
						"id" + "=?", 
						new String[]{String.valueOf(id)});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return rows;
	}
	
	public ArrayList<Comment> getComments(long pray_id, UserDBDataSource userDBDataSource){
		
		ArrayList<Comment> arrayComments = new ArrayList<Comment>();
		Cursor cursor = null;
		try {
			if (db != null) {
				cursor = db.query("comments",//table
						null, //columns
						"pray_id" + "=?", //selection
						new String[] { String.valueOf(pray_id) }, //selectionArgs
						null, //groupby
						null,//having
						"datestamp" + " ASC");//orderby
				if (cursor != null) {
					// For an empty result, moveToFirst leaves the cursor after the last row, so
					// the loop is skipped and the list stays empty.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Comment comment = cursorToComment(cursor, userDBDataSource);
						arrayComments.add(comment);
						cursor.moveToNext();
					}
				}
			}
		}catch (Exception e){
			// If a row fails partway through, the comments read before it are still returned.
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return arrayComments;
	}
	
	private Comment cursorToComment(Cursor cursor, UserDBDataSource userDBDataSource) {
		Comment comment = new Comment();
		if (cursor != null) {
			comment.setId(cursor.getLong(cursor.getColumnIndex("id")));
			comment.setPray_id(cursor.getLong(cursor.getColumnIndex("pray_id")));
			comment.setDatestamp(cursor.getLong(cursor.getColumnIndex("datestamp")));
			// Runs one user lookup per row, always in the "users" table; a null userDBDataSource
			// throws here, and getComments catches it.
			User user = userDBDataSource.getUser(
					cursor.getLong(cursor.getColumnIndex("author")),
					"users");
			comment.setUser(user);
			comment.setContent(cursor.getString(cursor.getColumnIndex("content")));
			comment.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
			boolean is_solved = false;
			if (cursor.getInt(cursor.getColumnIndex("is_solved")) == 1) {
				is_solved = true;
			}
			comment.setIs_solved(is_solved);
			boolean is_thanked = false;
			if (cursor.getInt(cursor.getColumnIndex("is_thanked")) == 1) {
				is_thanked = true;
			}
			comment.setIs_thanked(is_thanked);
		}
		return comment;
	}
	
}
