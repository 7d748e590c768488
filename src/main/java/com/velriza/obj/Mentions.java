/*
 * Pairs a mentioned user's id with the username text and carries both through a Parcel, id first
 * and username second.
 */
package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user mentioned in a pray as "@username".
 */
public class Mentions implements Parcelable {

	private long id;
	private String username;

	public Mentions(long id, String username) {
		this.id = id;
		this.username = username;
	}

	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read id before username, the order writeToParcel writes them.
	 */
	public Mentions(Parcel in) {
		id = in.readLong();
		username = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(username);
	}

	/**
	 * Android looks up CREATOR to rebuild Mentions from a parcel.
	 */
	public static final Parcelable.Creator<Mentions> CREATOR = new Parcelable.Creator<Mentions>() {
		public Mentions createFromParcel(Parcel in) {
			return new Mentions(in);
		}

		public Mentions[] newArray(int size) {
			return new Mentions[size];
		}
	};
}
