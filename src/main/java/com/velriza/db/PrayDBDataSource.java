/*
 * Stores Pray objects as rows in a SQLite table whose name each caller passes in, and rebuilds
 * them from those rows. Saving turns each pray into one row, with booleans stored as 1/0 and
 * mentions joined into one ";" string. In the same transaction it saves the author, the repray
 * author and the comment authors into "users" through UserDBDataSource, and the comments through
 * CommentDBDataSource. Reading goes through cursorToPray, which reverses that mapping and loads
 * users and comments back from those same data sources. open must run first, because until then db
 * is null and every method returns -1, null or an empty list without touching storage.
 */
package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Comment;
import com.velriza.obj.Mentions;
import com.velriza.obj.Pray;

import java.sql.SQLException;
import java.util.ArrayList;

public class PrayDBDataSource {
	
	/**
	 * Null until open() runs; every method checks it and skips the database work while it is null.
	 */
	private SQLiteDatabase db;
	/**
	 * Comes from DBHelper.getInstance, so all data sources built from the same context can share
	 * one helper.
	 */
	private DBHelper dbHelper;
	
	public PrayDBDataSource(Context context) {
		dbHelper = DBHelper.getInstance(context);
	}

	/**
	 * Call before any read, write or delete on this data source.
	 */
	public void open() throws SQLException {
		if(dbHelper != null)
			db = dbHelper.getMyWritableDatabase();
	}

	/**
	 * Closes the shared helper; the db field keeps its old reference afterwards.
	 */
	public void close() {
		if(dbHelper != null)
			dbHelper.close();
	}
	
	/**
	 * Save a pray in the DataBase
	 * @param userDBDataSource: The DBDataSource must be opened
	 * @param commentDS: The DBDataSource must be opened
	 */
	public long savePray(Pray pray, UserDBDataSource userDBDataSource, CommentDBDataSource commentDS, String tableName) {
		// Stays -1 for a null pray, a db that is not open, or any exception.
		long insertId = -1;
		// The transaction also covers the user and comment writes, so they commit or roll back
		// together with the pray row.
		try {
			if(db != null)
				db.beginTransaction();
			ContentValues values = new ContentValues();
			if(pray != null) {
				values.put("id", pray.getId());
				values.put("is_repray", pray.getIs_repray() ? 1:0);
				values.put("datestamp", pray.getDatestamp());
				values.put("author", pray.getUser().getId());
				long userRepray = -1;
				if(pray.getReprayUser() != null)
					userRepray = pray.getReprayUser().getId();
				values.put("author_repray", userRepray);
				values.put("content", pray.getContent());
				values.put("can_pray", pray.isCan_pray() ? 1:0);
				values.put("can_repray", pray.isCan_repray() ? 1:0);
				values.put("is_favourite", pray.isIs_favourite() ? 1:0);
				// A null due date is stored as "", so cursorToPray later returns "" rather than
				// null.
				String dateDueStr = pray.getDate_due() != null ? pray.getDate_due():"";
				values.put("date_due", dateDueStr);
				values.put("language", pray.getLanguage());
				values.put("original_id", pray.getOriginal_id());
				values.put("prays_count", pray.getPrays_count());
				values.put("my_five_checked", pray.isMy_five_checked());
				values.put("photo_url", pray.getPhoto_url());
				// IMPORTANTE: En Sqlite los campos de tipo BOOLEAN
				// se almacenan como campos de tipo INTEGER, siendo:
				// 0 => FALSE, 1 => TRUE
				if(pray.getMentions() != null) {
					ArrayList<Mentions> arrayMentions = pray.getMentions();
					StringBuilder sb = new StringBuilder();
					for(Mentions m : arrayMentions) {
						// Each mention adds "id;username;", for example ids 5 and 9 with usernames
						// x and y give "5;x;9;y;".
						String mencion =  new StringBuilder(String.valueOf(m.getId())).append(";").append(m.getUsername()).append(";").toString();
						sb.append(mencion);
					}
					String menciones = sb.toString();
					try {
						// Drops only the final separator, turning "5;x;9;y;" into "5;x;9;y", the
						// form cursorToPray splits into pairs. An empty mentions list stores "".
						if(menciones.endsWith(";")) {
							int index = menciones.lastIndexOf(";");
							menciones = menciones.substring(0, index);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					values.put("mentions",  menciones);
				}
				values.put("featured", pray.isFeatured() ? 1:0);
				values.put("can_promote", pray.isCan_promote() ? 1:0);
				values.put("content_type", pray.getContent_type());
				values.put("is_solved", pray.is_solved() ? 1:0);
				values.put("is_poked", pray.is_poked() ? 1:0);
				values.put("comments_count", pray.getComments_count());
				if(db != null)
					insertId = db.insert(tableName, null, values);
				 
				// Related users go to the fixed "users" table whatever tableName is, because
				// cursorToPray reads authors from there.
				if(pray.getUser() != null)
					userDBDataSource.saveUser(pray.getUser(), false, "users");
				if(pray.getReprayUser() != null)
					userDBDataSource.saveUser(pray.getReprayUser(), false, "users");
										
				if(pray.getComments() != null && pray.getComments().size() > 0) {
					commentDS.saveComments(pray.getComments(), pray.getId());
					for(Comment c : pray.getComments())
						userDBDataSource.saveUser(c.getUser(), false, "users");
				}
			}
			// Without this call, endTransaction in finally rolls back every write made since
			// beginTransaction.
			if(db != null)
				db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
			// The transaction is rolled back, so nothing was saved.
			insertId = -1;
		}
		finally {
			if(db != null)
				db.endTransaction();
		}
		return insertId;
	}
	
	/**
	 * One transaction covers the whole list. A failure on any pray rolls back every pray in the
	 * batch. Returns the row id of the last insert, or -1 for an empty list or a failed batch.
	 */
	public long savePrays(ArrayList<Pray> arrayPray, UserDBDataSource userDBDataSource, CommentDBDataSource commentDS, String tableName) {
		// Each successful insert overwrites this value, so only the last row id is kept.
		long insertId = -1;
		
		try {
			if(db != null)
				db.beginTransaction();
			String nameTableUser = "users";
			// Null entries in the list are skipped and produce no row.
			for(Pray pray : arrayPray) {
				ContentValues values = new ContentValues();
				if(pray != null) {
					values.put("id", pray.getId());
					values.put("is_repray", pray.getIs_repray() ? 1:0);
					values.put("datestamp", pray.getDatestamp());
					values.put("author", pray.getUser().getId());
					long userRepray = -1;
					if(pray.getReprayUser() != null)
						userRepray = pray.getReprayUser().getId();
					values.put("author_repray", userRepray);
					values.put("content", pray.getContent());
					values.put("can_pray", pray.isCan_pray() ? 1:0);
					values.put("can_repray", pray.isCan_repray() ? 1:0);
					values.put("is_favourite", pray.isIs_favourite() ? 1:0);
					String dateDueStr = pray.getDate_due() != null ? pray.getDate_due():"";
					values.put("date_due", dateDueStr);
					values.put("language", pray.getLanguage());
					values.put("original_id", pray.getOriginal_id());
					values.put("prays_count", pray.getPrays_count());
					boolean my_five_checked = pray.isMy_five_checked();
					// Keep the checked state already stored for this pray in the "my_five" table
					if(tableName != null && tableName.equals("my_five") && my_five_checked == false) {
						// This read runs inside the open transaction. Because commentDS is passed
						// along, it also loads that pray's comments.
						Pray prayPreviousTable = getPray(pray.getId(), userDBDataSource, commentDS, tableName);
						if(prayPreviousTable != null)
							my_five_checked = prayPreviousTable.isMy_five_checked();
						pray.setMy_five_checked(my_five_checked);
					}
					values.put("my_five_checked", my_five_checked);
					values.put("photo_url", pray.getPhoto_url());
					// IMPORTANTE: En Sqlite los campos de tipo BOOLEAN
					// se almacenan como campos de tipo INTEGER, siendo:
					// 0 => FALSE, 1 => TRUE
					if(pray.getMentions() != null) {
						ArrayList<Mentions> arrayMentions = pray.getMentions();
						StringBuilder sb = new StringBuilder();
						for(Mentions m : arrayMentions) {
							// Uses the same "id;username;" form as savePray, so both writers
							// produce rows that cursorToPray can parse.
							String mencion =  new StringBuilder(String.valueOf(m.getId())).append(";").append(m.getUsername()).append(";").toString();
							sb.append(mencion);
						}
						String menciones = sb.toString();
						try {
							if(menciones.endsWith(";")) {
								int index = menciones.lastIndexOf(";");
								menciones = menciones.substring(0, index);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						values.put("mentions",  menciones);
					}
					values.put("featured", pray.isFeatured() ? 1:0);
					values.put("can_promote", pray.isCan_promote() ? 1:0);
					values.put("content_type", pray.getContent_type());
					values.put("is_solved", pray.is_solved() ? 1:0);
					values.put("is_poked", pray.is_poked() ? 1:0);
					values.put("comments_count", pray.getComments_count());
					if(db != null)
						insertId = db.insert(tableName, null, values);
					
					if(pray.getUser() != null)
						userDBDataSource.saveUser(pray.getUser(), false, nameTableUser);
					if(pray.getReprayUser() != null)
						userDBDataSource.saveUser(pray.getReprayUser(), false, nameTableUser);
					
					// Unlike savePray, a null commentDS here skips comments, and comment users
					// that are null are skipped too.
					if(commentDS != null) {
						if(pray.getComments() != null && pray.getComments().size() > 0) {
							commentDS.saveComments(pray.getComments(), pray.getId());
							for(Comment c : pray.getComments()) {
								if(c.getUser() != null)
									userDBDataSource.saveUser(c.getUser(), false, nameTableUser);
							}
						}
					}
				}
			}
			if(db != null)
				db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
			// The transaction is rolled back, so nothing was saved.
			insertId = -1;
		}
		finally {
			if(db != null)
				db.endTransaction();
		}
		return insertId;
	}

	/**
	 * Returns the number of rows removed: 0 when no row has that id, -1 when db is not open or the
	 * delete throws.
	 */
	public long deletePray(long idPray, String tableName) {
		int deleteRows = -1;
		try {
			if(db != null)
				deleteRows = db.delete(tableName, "id =?", new String[] {String.valueOf(idPray)} );
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return deleteRows;
	}
	
	public long deleteAllPrays(String tableName) {
		int deleteRows = -1;
		try {
			// A null where clause makes SQLite delete every row in the table. The return value is
			// the count of rows removed.
			if(db != null)
				deleteRows = db.delete(tableName, null, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return deleteRows;
	}
	
	/**
	 * Get up to 20 prays from the table, ordered by _index
	 */
	public ArrayList<Pray> getAllPrays(UserDBDataSource userDBDataSource, CommentDBDataSource commentDS, String tableName, String whereStatement) {
		// The list is never null: it is empty when db is not open, when no row matches, or when
		// the query fails at once.
		ArrayList<Pray> arrayPrays = new ArrayList<Pray>();
		Cursor cursor = null;
		try {
			if(db != null) {
				// whereStatement is passed with no bind arguments, so it must be a complete SQL
				// condition, and null selects all rows. The ORDER BY on _index and the "20" limit
				// decide which rows come back first.
				cursor = db.query(tableName, null, whereStatement, null, null, null, "_index ASC", "20");
				if(cursor != null) {
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						// Each row triggers further user lookups and, when commentDS is non-null,
						// a comment query, all while this cursor stays open.
						Pray pray = cursorToPray(cursor, userDBDataSource, commentDS, tableName);
						arrayPrays.add(pray);
						cursor.moveToNext();
					}
				}
			}
		}
		catch(Exception e){
			// A failure part way through the rows still returns the prays already added to the
			// list.
			e.printStackTrace();
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return arrayPrays;
	}
	
	/**
	 * Returns null when db is not open, when no row has this id, or on an exception.
	 */
	public Pray getPray(long idPray, UserDBDataSource userDS, CommentDBDataSource commentDS, String tableName) {
		Pray pray = null;
		Cursor cursor = null;
		try {
			if(db != null) {
				cursor = db.query(tableName, null, "id=?", new String[] { String.valueOf(idPray) }, null, null, null);
				if(cursor != null && cursor.moveToFirst())
					pray = cursorToPray(cursor, userDS, commentDS, tableName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		
		return pray;
	}
	
	/**
	 * Columns are read by name, so the order of columns in the table does not matter. It always
	 * returns a new Pray, which is left empty when the cursor is null.
	 */
	private Pray cursorToPray(Cursor cursor, UserDBDataSource userDS, CommentDBDataSource commentDS, String tableName) {
		
		String tableNameUser = "users";
		Pray pray = new Pray();
		if(cursor != null) {
			
			pray.setId(cursor.getLong(cursor.getColumnIndex("id")));
			boolean is_repray = cursor.getInt(cursor.getColumnIndex("is_repray"))==1 ? true:false;
			pray.setIs_repray(is_repray);
			pray.setDatestamp(cursor.getLong(cursor.getColumnIndex("datestamp")));
			// author_repray is stored as -1 when there is no repray user, and that -1 is passed
			// straight to getUser here.
			pray.setUser(userDS.getUser(cursor.getLong(cursor.getColumnIndex("author")), tableNameUser));
			pray.setReprayUser(userDS.getUser(cursor.getLong(cursor.getColumnIndex("author_repray")), tableNameUser));
			pray.setContent(cursor.getString(cursor.getColumnIndex("content")));
			boolean can_pray = cursor.getInt(cursor.getColumnIndex("can_pray"))==1 ? true:false;
			pray.setCan_pray(can_pray);
			boolean can_repray = cursor.getInt(cursor.getColumnIndex("can_repray"))==1 ? true:false;
			pray.setCan_repray(can_repray);
			boolean is_favourite = cursor.getInt(cursor.getColumnIndex("is_favourite"))==1 ? true:false;
			pray.setIs_favourite(is_favourite);
			pray.setDate_due(cursor.getString(cursor.getColumnIndex("date_due")));
			pray.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
			// Comments are looked up by this pray's id, the same key savePray passes to
			// saveComments.
			if(commentDS != null)
				pray.setComments(commentDS.getComments(cursor.getLong(cursor.getColumnIndex("id")), userDS));
			pray.setOriginal_id(cursor.getString(cursor.getColumnIndex("original_id")));
			pray.setPrays_count(cursor.getInt(cursor.getColumnIndex("prays_count")));
			boolean my_five_checked = cursor.getInt(cursor.getColumnIndex("my_five_checked"))==1 ? true:false;
			pray.setMy_five_checked(my_five_checked);
			int index = cursor.getColumnIndex("photo_url");
			String photo_url = cursor.getString(index);
			pray.setPhoto_url(photo_url);
			String menciones = cursor.getString(cursor.getColumnIndex("mentions"));
			if(menciones != null) {
				ArrayList<Mentions> arrayMentions = new ArrayList<Mentions>();
				try {
					// Stored as "id;username;id;username..."
					String[] mencion = menciones.split(";");
					// Reads the tokens two at a time as id and username. With an odd token count
					// the last one is dropped, for example "5;x;9" gives only (5, x).
					for(int i=0;i<mencion.length;i+=2) {
						if(i+1 < mencion.length)
						{
							Mentions m = new Mentions(Long.parseLong(mencion[i]), mencion[i+1]);
							arrayMentions.add(m);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				pray.setMentions(arrayMentions);
			}
			boolean is_featured = cursor.getInt(cursor.getColumnIndex("featured"))==1 ? true:false;
			pray.setFeatured(is_featured);
			boolean can_promote = cursor.getInt(cursor.getColumnIndex("can_promote"))==1 ? true:false;
			pray.setCan_promote(can_promote);
			pray.setContent_type(cursor.getString(cursor.getColumnIndex("content_type")));
			boolean is_solved = cursor.getInt(cursor.getColumnIndex("is_solved"))==1 ? true:false;
			pray.setIs_solved(is_solved);
			pray.setIs_poked(cursor.getInt(cursor.getColumnIndex("is_poked"))==1 ? true:false);
			pray.setComments_count(cursor.getInt(cursor.getColumnIndex("comments_count")));
		}
		
		return pray;
	}

}
