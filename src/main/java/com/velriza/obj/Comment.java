/*
 * Holds one comment as Gson fills it from the backend's JSON, and flattens it to an Android Parcel
 * and back so it can pass between components. Parcels keep values by position only, so
 * writeToParcel and the Parcel constructor must list the fields in the same order; a new field
 * goes into both at the same place.
 */
package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a pray. Fields are named as their JSON keys; the author comes under "author", as a
 * pray's does.
 */
public class Comment implements Parcelable {

	private long id;
	private long pray_id;
	private long datestamp;
	/**
	 * Gson reads the JSON "author" object into this field while the Java name stays user.
	 */
	@SerializedName("author")
	private User user;
	private String content;
	private String language;
	private boolean is_solved;
	private boolean is_thanked;

	/**
	 * Gson and callers can build an empty comment; unset fields keep 0, false and null.
	 */
	public Comment() {
	}

	public Comment(long id, long pray_id, long datestamp, User user, String content, String language, boolean is_solved, boolean is_thanked) {
		this.id = id;
		this.pray_id = pray_id;
		this.datestamp = datestamp;
		this.user = user;
		this.content = content;
		this.language = language;
		this.is_solved = is_solved;
		this.is_thanked = is_thanked;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPray_id(long pray_id) {
		this.pray_id = pray_id;
	}

	public long getDatestamp() {
		return datestamp;
	}

	public void setDatestamp(long datestamp) {
		this.datestamp = datestamp;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean is_solved() {
		return is_solved;
	}

	public void setIs_solved(boolean is_solved) {
		this.is_solved = is_solved;
	}

	public boolean is_thanked() {
		return is_thanked;
	}

	public void setIs_thanked(boolean is_thanked) {
		this.is_thanked = is_thanked;
	}

	@Override
	public int describeContents() {
		// 0 tells Android the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public Comment(Parcel in) {
		id = in.readLong();
		pray_id = in.readLong();
		datestamp = in.readLong();
		// The author is nested as its own Parcelable, so all of User's fields follow in the stream
		// here; a null user is written as a null marker and comes back as null.
		user = in.readParcelable(User.class.getClassLoader());
		content = in.readString();
		language = in.readString();
		// Booleans travel as ints: 1 reads as true, any other value as false.
		is_solved = (in.readInt() == 1);
		is_thanked = (in.readInt() == 1);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(pray_id);
		dest.writeLong(datestamp);
		dest.writeParcelable(user, 0);
		dest.writeString(content);
		dest.writeString(language);
		dest.writeInt(is_solved ? 1 : 0);
		dest.writeInt(is_thanked ? 1 : 0);
	}

	/**
	 * Android finds this static CREATOR by name to rebuild comments, and arrays of them, from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
