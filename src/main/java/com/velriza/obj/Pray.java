/*
 * Models one prayer post that Gson fills from JSON and Android components pass to each other as a
 * Parcelable. Gson matches fields by name, with author and repray_author mapped onto the two User
 * fields. The Parcel constructor and writeToParcel must handle the same fields in the same order.
 * A static helper sorts a list newest first by datestamp.
 */
package com.velriza.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Pray implements Parcelable{

	public static final String SOLVED = "SOLVED";
	public static final String AROUND_YOU = "AROUND_YOU";
	public static final String THANKSGIVING = "THANKSGIVING";
	public static final String AUTHOR_UPDATE = "AUTHOR_UPDATE";

	/**
	 * Values for the type field; it starts at 0, which equals TYPE_PRAY.
	 */
	public static final int TYPE_PRAY = 0;
	public static final int TYPE_ADD_FRIENDS = 1;
	public static final int TYPE_SUGGESTIONS = 2;
	public static final int TYPE_ADD_FACEBOOK = 3;
	public static final int TYPE_ADD_DONATE = 4;
	public static final int TYPE_EDIT_PROFILE = 5;

	private long id;
	private boolean is_repray;
	private long datestamp;
	private String content;
	/**
	 * Every other field relies on its own name matching the JSON key, so renaming a field silently
	 * stops it from being filled.
	 */
	@SerializedName("author")
	private User user;
	@SerializedName("repray_author")
	private User reprayUser;

	private boolean can_pray;
	private boolean can_repray;
	private boolean is_favourite;
	private String date_due;
	private String language;
	private String original_id;
	private int prays_count;
	private ArrayList<Comment> comments;
	private boolean my_five_checked;
	private String photo_url;
	private ArrayList<Mentions> mentions;
	private boolean featured;
	/**
	 * Left at 0 unless the JSON or a Parcel supplies a type.
	 */
	private int type = 0;
	private boolean urgent;
	private boolean can_promote;

	private String content_type;

	private boolean is_solved;

	private boolean is_poked;

	private int comments_count;

	/**
	 * Leaves every field at its default, so type is TYPE_PRAY and the lists are null until set.
	 */
	public Pray()
	{

	}

	/**
	 * Sets only the listed fields; photo_url, mentions, featured, type, urgent, can_promote,
	 * content_type, is_solved, is_poked and comments_count keep their defaults.
	 */
	public Pray(long id, boolean is_repray, long datestamp, String content, User user, User reprayUser, boolean can_pray, boolean can_repray, boolean is_favourite, String date_due, String language, String original_id, int prays_count, ArrayList<Comment> comments, boolean my_five_checked) {


		setId(id);
		setIs_repray(is_repray);
		setDatestamp(datestamp);
		setContent(content);
		setUser(user);
		setReprayUser(reprayUser);
		setCan_pray(can_pray);
		setCan_repray(can_repray);
		setIs_repray(is_repray);
		setIs_favourite(is_favourite);
		setDate_due(date_due);
		setLanguage(language);
		setOriginal_id(original_id);
		setPrays_count(prays_count);
		setComments(comments);
		setMy_five_checked(my_five_checked);
	}

	public boolean isCan_promote() {
		return can_promote;
	}

	public void setCan_promote(boolean can_promote) {
		this.can_promote = can_promote;
	}

	public boolean isCan_pray() {
		return can_pray;
	}

	public void setCan_pray(boolean can_pray) {
		this.can_pray = can_pray;
	}

	public boolean isCan_repray() {
		return can_repray;
	}

	public void setCan_repray(boolean can_repray) {
		this.can_repray = can_repray;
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

	public boolean getIs_repray() {
		return is_repray;
	}

	public void setIs_repray(boolean is_repray) {
		this.is_repray = is_repray;
	}

	public User getReprayUser() {
		return reprayUser;
	}

	public void setReprayUser(User reprayUser) {
		this.reprayUser = reprayUser;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDatestamp() {
		return datestamp;
	}

	public void setDatestamp(long datestamp) {
		this.datestamp = datestamp;
	}

	public boolean isIs_favourite() {
		return is_favourite;
	}

	public void setIs_favourite(boolean is_favourite) {
		this.is_favourite = is_favourite;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getOriginal_id() {
		return original_id;
	}

	public void setOriginal_id(String original_id) {
		this.original_id = original_id;
	}

	public int getPrays_count() {
		return prays_count;
	}

	public void setPrays_count(int prays_count) {
		this.prays_count = prays_count;
	}

	public String getDate_due() {
		return date_due;
	}

	public void setDate_due(String date_due) {
		this.date_due = date_due;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one method
	 * must go at the same position in the other, or every later value is read from the wrong slot.
	 * Booleans travel as ints, 1 for true and 0 for false.
	 */
	public Pray(Parcel in)
	{
		id = in.readLong();
		is_repray = (in.readInt() == 1);
		datestamp = in.readLong();
		content = in.readString();
		// User must be Parcelable; a null user written by writeParcelable comes back as null.
		user = in.readParcelable(User.class.getClassLoader());
		reprayUser = in.readParcelable(User.class.getClassLoader());

		can_pray = (in.readInt() == 1);
		can_repray = (in.readInt() == 1);

		is_favourite = (in.readInt() == 1);
		date_due = in.readString();
		language = in.readString();
		original_id = in.readString();
		prays_count = in.readInt();
		// comments and mentions are always fresh non-null lists after unparceling, whatever was
		// written.
		comments = new ArrayList<Comment>();
		in.readList(comments, Comment.class.getClassLoader());
		my_five_checked = (in.readInt() == 1);

		photo_url = in.readString();
		mentions = new ArrayList<Mentions>();
		in.readList(mentions, Mentions.class.getClassLoader());

		featured = (in.readInt() == 1);

		type = in.readInt();

		urgent = (in.readInt() == 1);

		can_promote = (in.readInt() == 1);

		content_type = in.readString();

		is_solved = (in.readInt() == 1);
		is_poked = (in.readInt() == 1);

		comments_count = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeLong(id);
		dest.writeInt(is_repray ? 1 : 0);
		dest.writeLong(datestamp);
		dest.writeString(content);
		dest.writeParcelable(user, 0);
		dest.writeParcelable(reprayUser, 0);
		dest.writeInt(can_pray ? 1 : 0);
		dest.writeInt(can_repray ? 1 : 0);
		dest.writeInt(is_favourite ? 1 : 0);
		dest.writeString(date_due);
		dest.writeString(language);
		dest.writeString(original_id);
		dest.writeInt(prays_count);

		dest.writeList(comments);
		dest.writeInt(my_five_checked ? 1 : 0);

		dest.writeString(photo_url);
		dest.writeList(mentions);

		dest.writeInt(featured ? 1 : 0);

		dest.writeInt(type);
		dest.writeInt(urgent ? 1 : 0);

		dest.writeInt(can_promote ? 1 : 0);

		dest.writeString(content_type);

		dest.writeInt(is_solved ? 1 : 0);
		dest.writeInt(is_poked ? 1 : 0);

		dest.writeInt(comments_count);
	}

	/**
	 * Android finds this field by name to rebuild Pray objects from a Parcel, so it must stay
	 * public static and named CREATOR.
	 */
	public static final Parcelable.Creator<Pray> CREATOR = new Parcelable.Creator<Pray>()
	{
		public Pray createFromParcel(Parcel in)
		{
			return new Pray(in);
		}

		public Pray[] newArray(int size)
		{
			return new Pray[size];
		}
	};

	public boolean isMy_five_checked() {
		return my_five_checked;
	}

	public void setMy_five_checked(boolean my_five_checked) {
		this.my_five_checked = my_five_checked;
	}

	/**
	 * Sorts in place, largest datestamp first. With datestamps 100 and 200, compare(100, 200)
	 * returns 1, so the post stamped 200 ends up ahead. Because the method is static synchronized,
	 * it locks on the Pray class: two sorts cannot run at once, but other code can still change
	 * the list during a sort.
	 */
	public static synchronized void sortArraListTimestamp(ArrayList<Pray> arrayPrays) {

		Collections.sort(arrayPrays, new Comparator<Pray>() {
			@Override
			public int compare(Pray p1, Pray p2) {
				// A null element compares equal to any other element.
				if (p1 == null || p2 == null)
					return 0;
				return p1.getDatestamp() == p2.getDatestamp() ? 0
						: (p1.getDatestamp() < p2.getDatestamp()) ? 1 : (p1.getDatestamp() > p2.getDatestamp()) ? -1 : 1;
			}
		});

	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	public ArrayList<Mentions> getMentions() {
		return mentions;
	}

	public void setMentions(ArrayList<Mentions> mentions) {
		this.mentions = mentions;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public boolean is_solved() {
		return is_solved;
	}

	public void setIs_solved(boolean is_solved) {
		this.is_solved = is_solved;
	}

	public boolean is_poked() {
		return is_poked;
	}

	public void setIs_poked(boolean is_poked) {
		this.is_poked = is_poked;
	}

	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}
}
