/*
 * Shows one prayer request as a list header, with its comments below, and lets the user post,
 * translate and refresh them. onCreate takes the pray from the intent extras. If that pray carries
 * a user, the screen is filled at once, and comments are loaded from the local database and then
 * from the server. Otherwise GetPrayFromServer first shows the locally stored copy for prayId,
 * then fetches it from the network. The pray field is shared by every task; the UI-thread
 * callbacks replace it or its comment list, then point CommentsAdapter at the new list and notify
 * it. Leaving through home or back passes the pray back to the caller via setIntent.
 */
package com.velriza.my5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.gc.materialdesign.views.ButtonRectangle;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Comment;
import com.velriza.obj.Pray;
import com.velriza.obj.User;
import com.velriza.util.ImageLoader;
import com.velriza.util.Linkify;
import com.velriza.util.ListViewNoError;
import com.velriza.util.TypefaceTextView;
import com.velriza.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;

/**
 * The header and every comment row are inflated with a null parent. As a BaseActivity.Listener,
 * the activity gets onRegistered after login or registration; it then refreshes registered and me
 * and retries the pending comment.
 */
@SuppressLint("InflateParams")
public class PrayCommentsActivity extends BaseActivity implements BaseActivity.Listener
{
	/**
	 * Created once. Later comment lists are swapped in with setArrayComments plus
	 * notifyDataSetChanged, so the header view is added to the list only once.
	 */
	private CommentsAdapter adapter;
	
	/**
	 * Added as the list's header, so list positions are shifted by getHeaderViewsCount relative to
	 * comment indexes.
	 */
	private LinearLayout headerView;
	private ListViewNoError listView;
	/**
	 * Each screen keeps its own pray, shared with its inner tasks. onCreate sets it from the "pray"
	 * extra, which may be null.
	 */
	private Pray pray;
	private TextView content;
	private TextView name;
	private TextView city;
	private TextView datestamp;
	private ImageView avatar;
	private ButtonRectangle buttonPray;
	private TextView praysCount;
	private ImageLoader imageLoader;

	private EditText editComment;
	private ImageButton buttonSend;
	private SendComment sendComment;
	private GetNewComments getNewComments;
	private GetPrayFromServer getPrayFromServer;
	private TranslatePray translatePray;
	
	/**
	 * -1 when the extra is absent. onCreate finishes the screen if prayId is -1 and the intent's
	 * pray has no user.
	 */
	private long prayId;
	/**
	 * 0 when the extra is absent, meaning no comment to scroll to. GetPrayFromServer.onPostExecute
	 * scrolls only for a non-zero id.
	 */
	private long commentId;
	
	private PullToRefreshLayout mPullToRefreshLayout;
	private LinearLayout linearFeatured; 
	
	private CommentDBDataSource commentDBDataSource;
	private UserDBDataSource userDBDataSource;
	
	private ImageView imageBadge;

	private TextView textContentType;
	private ImageView imageContentType;
	
	private TranslateComment translateComment;
	private TextView buttonTranslate;
	private TextView buttonComment;
	
	/**
	 * Local user row found through the "Id" preference. It becomes the author of comments added
	 * locally in sendComment, and keeps its previous value if the lookup throws.
	 */
	private User me;
	/**
	 * Recomputed in onCreate, onResume, onRegistered and onActivityResult. sendComment reads it to
	 * choose between posting and signIn.
	 */
	private boolean registered = true;

	/**
	 * Request code that onActivityResult matches to treat a RESULT_OK as a finished registration.
	 */
	private final int REGISTER = 10;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		// On API levels below 11 this returns null, so the inflater falls back to its own view
		// creation.
		if (android.os.Build.VERSION.SDK_INT >= 11) 
		{
			return super.onCreateView(parent, name, context, attrs);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Enable the home button
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true); 

        //Set content view
		setContentView(R.layout.activity_pray_comments);

        //Get data from intent
		if (getIntent() != null)
		{
			// A parcelled pray from the caller. It may lack a user, in which case onCreate loads
			// the pray by prayId instead.
			pray = getIntent().getParcelableExtra("pray");
	    	prayId = getIntent().getLongExtra("prayId", -1);
	    	commentId = getIntent().getLongExtra("commentId", 0);
		}
    	
    	//Try to get logged user
    	getMyUser();
    	
    	//Check if user is registered
    	registered = checkIfRegistered(this);
    	
    	//Get list view
    	listView = (ListViewNoError)findViewById(R.id.listViewPrayComments);

		//Get header view
		headerView = (LinearLayout)getLayoutInflater().inflate(R.layout.pray_comments_header, null, false);
		
    	//Get comment
    	editComment = (EditText)findViewById(R.id.editTextSendComment);
    	
    	//Get send button
    	buttonSend = (ImageButton)findViewById(R.id.imageButtonSendComment);

		//Get imageLoader
		imageLoader = new ImageLoader(getApplicationContext());

    	//Get views from parent view
		content = (TextView)headerView.findViewById(R.id.Pray);
		name = (TextView)headerView.findViewById(R.id.textName);
		datestamp = (TextView)headerView.findViewById(R.id.txtDatestamp);
		city = (TextView)headerView.findViewById(R.id.textCity);
		avatar = (ImageView)headerView.findViewById(R.id.imageAvatar);
		buttonPray = (ButtonRectangle)headerView.findViewById(R.id.btnPrayRepray);
		praysCount = (TextView)headerView.findViewById(R.id.txtCountPrays);
		linearFeatured = (LinearLayout)headerView.findViewById(R.id.linearFeatured);
		buttonTranslate = (TextView)headerView.findViewById(R.id.buttonTranslate);
		buttonComment = (TextView)headerView.findViewById(R.id.buttonComment);
		imageBadge = (ImageView)headerView.findViewById(R.id.imageBadge);
		textContentType = (TextView)headerView.findViewById(R.id.textContentType);
		imageContentType = (ImageView)headerView.findViewById(R.id.imageContentType);

    	//Create progress bar
    	createProgressBar();

    	// Only a pray with a user can feed setHeaderView, which reads the user's name, city and
    	// avatar.
    	if (pray != null && pray.getUser() != null)
    	{
    		// true because an intent pray may be stale, so comments are refreshed from the
    		// database and the server.
    		setPrayViewAndComments(true);
    	}    	
    	else if (prayId != -1)
    	{
			//Get pray from server
			getPrayFromServer = new GetPrayFromServer();
			// onPreExecute of this task needs mPullToRefreshLayout, which is why createProgressBar
			// runs first.
			Connection.executeAsyncTask(getPrayFromServer);
    	}
    	else finish();
    	
    	//Set listener to capture event on login/register
    	setListener(this);
	}

	@Override
	public void onRegistered() 
	{
		//Check if user is registered
		registered = checkIfRegistered(this);
		
		//Try to get logged user
    	getMyUser();
    	
    	//Try to send comment
    	sendComment();
	}
	
	/**
	 * Opens the user source, reads the "Id" preference (default 0) and loads that row from the
	 * "users" table into me. Exceptions are only logged, and the source is closed in every case.
	 */
	private void getMyUser()
	{
		try
		{
			//Get logged user
			if (userDBDataSource == null) userDBDataSource = new UserDBDataSource(getApplicationContext());
    		userDBDataSource.open();
			long userId = getPrefs(getApplicationContext()).getLong("Id", 0);
			me = userDBDataSource.getUser(userId, "users");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	finally
    	{
    		userDBDataSource.close();
    	}
	}

	/**
	 * Wraps android.R.id.content in a pull-to-refresh layout. In this screen it serves as the busy
	 * indicator that each task switches with setRefreshing. It must exist before any task starts,
	 * because every onPreExecute and onPostExecute shown here dereferences it. scrollDistance
	 * 0.75f is the fraction of the view height to pull.
	 */
	private void createProgressBar() 
	{
		// Now create a PullToRefreshLayout to wrap the view
		mPullToRefreshLayout = new PullToRefreshLayout(this);

	    // Now setup the PullToRefreshLayout
	    ActionBarPullToRefresh.from(this)
	            // Use the full-sized header transformer
	            .options(Options.create().scrollDistance(0.75f).build())
	            // Finally commit the setup to our PullToRefreshLayout
	            .insertLayoutInto((ViewGroup)findViewById(android.R.id.content))
	            .setup(mPullToRefreshLayout);
	    
	    //Change color
	    DefaultHeaderTransformer transformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
	    transformer.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(R.color.white));
	    
        // Define colors
        transformer.setProgressBarColor(getResources().getColor(R.color.actionbar_background)); 
        
        // Define progress bar height
	    transformer.setProgressBarHeight((int) getResources().getDimension(R.dimen.progres_bar_height)); 
	}

	/**
	 * Fills the header from the current pray, wires the send button, and binds or refreshes the
	 * adapter. downloadComments is true only on the intent-pray path; GetPrayFromServer passes
	 * false because it has just fetched the pray itself.
	 */
	private void setPrayViewAndComments(boolean downloadComments)
	{
		//Set view from pray
		setHeaderView(pray);
		
		//Send comment button
    	buttonSend.setOnClickListener(new View.OnClickListener()
    	{		
			@Override
			public void onClick(View v)
			{
				sendComment();
			}
		});
    	
		//Set adapter for comments
		if (adapter == null)
		{
			// The header is added before setAdapter, an order older platform versions require for
			// ListView headers.
			adapter = new CommentsAdapter(getApplicationContext(), pray.getComments());
	    	listView.addHeaderView(headerView);
	    	listView.setAdapter(adapter);
		}
		else
		{
			adapter.setArrayComments(pray.getComments());
			adapter.notifyDataSetChanged();
		}

		//Get new comments
		if (downloadComments)
		{
			//Get data from DB
			populateFromDB();
			
			getNewComments = new GetNewComments();
			Connection.executeAsyncTask(getNewComments);
		}
	}

	/**
	 * Posts only when the trimmed text is non-empty and a pray is loaded. Registered users get the
	 * comment added to the list before the request, so it appears immediately. Others are sent to
	 * signIn, and their text stays in the box for the retry in onRegistered or onActivityResult.
	 */
	private void sendComment() 
	{
		if (editComment != null && editComment.getText() != null && editComment.getText().toString().trim().length() > 0 && pray != null)
		{
    		if (registered)
    		{
    			// Ensures add below has a list when the pray arrived without comments.
    			if (pray.getComments() == null) pray.setComments(new ArrayList<Comment>());
    			// Timestamp in whole seconds: for example, 1,500,000,000,999 ms becomes
    			// 1,500,000,000.
    			long timestamp = System.currentTimeMillis() / 1000L;
    			// Id 0 marks a comment not yet known to the server. The language is the first two
    			// characters of the locale, so "en_US" gives "en".
    			Comment comment = new Comment(0, pray.getId(), timestamp, me, editComment.getText().toString().trim(), Locale.getDefault().toString().substring(0, 2), false, false);
    			pray.getComments().add(comment);
    			if (adapter != null) 
    			{
    				adapter.notifyDataSetChanged();
    				scrollToLastPosition();
    			}
    			// The box is cleared right away; SendComment.onPostExecute restores the text from
    			// the comment if posting fails.
    			editComment.setText("");
    			sendComment = new SendComment();
    			// The comment is handed to the task as its single parameter, read as params[0] in
    			// doInBackground.
    			Connection.executeAsyncTaskPrayComment(sendComment, comment);
    			Amplitude.logEvent("Writes comment");
    		}
    		else
    		{
    			try
    			{
    				signIn();
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
		}
	}
	
	/**
	 * Packs the current box text under "content" and, when a pray is loaded, its id under "id".
	 */
	private HashMap<String, String> saveCommentForLater()
	{
		//Save comment for later
		String content = editComment.getText().toString();
		if (content == null) content = "";
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("content", content);
		if (pray != null) data.put("id", String.valueOf(pray.getId()));
		return data;
	}

	/**
	 * Builds a request map with the given token and, when one is stored in prefs, the saved
	 * "content" text.
	 */
	public static HashMap<String, String> sendComment(SharedPreferences prefs, String token)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("token", token);
		
		String content = prefs.getString("content", null);
		if (content != null) data.put("content", prefs.getString("content", ""));
		
		return data;
	}

	/**
	 * Loads cached comments for the pray's id. The user source is opened as well because
	 * getComments receives it to attach users. A null or empty result leaves the current list
	 * untouched, so an empty cache never wipes comments passed in the intent. Both sources are
	 * closed in every case.
	 */
	private void populateFromDB() 
	{
		//Get comments from SQLite
		if (commentDBDataSource == null) commentDBDataSource = new CommentDBDataSource(getApplicationContext());
		if (userDBDataSource == null) userDBDataSource = new UserDBDataSource(getApplicationContext());
    	try
    	{
    		//Get user from local DB
    		userDBDataSource.open();
    		commentDBDataSource.open();
			ArrayList<Comment> arrayComment = commentDBDataSource.getComments(pray.getId(), userDBDataSource);

			if (arrayComment != null && arrayComment.size() > 0) 
			{
				//Set array to pray
				pray.setComments(arrayComment);
				
				//Set comments count
				buttonComment.setText(getResources().getQuantityString(R.plurals.countComments, arrayComment.size(), arrayComment.size()));

				//Set adapter
				if (adapter != null)
 				{
 					adapter.setArrayComments(pray.getComments());
 					adapter.notifyDataSetChanged();
 				}
 				else
 				{
 					// This branch creates an adapter without adding the header; on the path from
 					// onCreate the adapter already exists from setPrayViewAndComments.
 					adapter = new CommentsAdapter(getApplicationContext(), pray.getComments());
 	    			if (listView != null) listView.setAdapter(adapter);
 				}
			}
		}
    	catch (Exception e) 
    	{ 
    		e.printStackTrace();
    	}
    	finally
    	{
    		userDBDataSource.close();
    		commentDBDataSource.close();
    	}
	}

	/**
	 * Scrolls to the newest comment after the list has laid out the added row, which is why the
	 * selection is posted rather than set directly.
	 */
	private void scrollToLastPosition()
	{
		if (listView != null && adapter != null)
		{
			listView.post(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	try
			    	{
			    		// Select the last row so it will scroll into view...
			    		listView.setSelection(adapter.getCount());
			    	}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace();
			    	}
			    }
			});
		}
	}
	
	/**
	 * Keeps its own reference to the comment list, separate from ArrayAdapter's internal one.
	 * getCount and getView read only that reference, which lets setArrayComments plus
	 * notifyDataSetChanged switch the displayed list. It uses its own ImageLoader for avatars.
	 */
	private class CommentsAdapter extends ArrayAdapter<Comment>
	{
		private LayoutInflater inflater;
		private ArrayList<Comment> arrayComments;
		private ImageLoader imageLoader;

		public void setArrayComments(ArrayList<Comment> arrayComments) 
		{
			this.arrayComments = arrayComments;
		}

		public CommentsAdapter(Context context, ArrayList<Comment> objects)
		{
			super(context, R.layout.pray_comment_item, objects);
			this.arrayComments = objects;
			imageLoader = new ImageLoader(context);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// A null list shows as empty rather than failing.
			int count = 0;
			if (arrayComments != null)
			{
				count = arrayComments.size();
			}
			return count; 
		}
		
		/**
		 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder
		{
			private ImageView imageUser;
			private TextView textUserName;
			private TextView textCity;
			private TextView textDate;
			private TextView textComment;
			private TextView buttonTranslate;
			private LinearLayout linearComment;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.pray_comment_item, null);
				
				viewHolder.imageUser = (ImageView)convertView.findViewById(R.id.imageCommentAvatar);
				viewHolder.textUserName = (TypefaceTextView)convertView.findViewById(R.id.txtUserName);
				viewHolder.textCity = (TypefaceTextView)convertView.findViewById(R.id.textCity);
				viewHolder.textDate = (TypefaceTextView)convertView.findViewById(R.id.txtDatestamp);
				viewHolder.textComment = (TypefaceTextView)convertView.findViewById(R.id.txtComment);
				viewHolder.buttonTranslate = (TypefaceTextView)convertView.findViewById(R.id.buttonTranslateComment);
				viewHolder.linearComment = (LinearLayout)convertView.findViewById(R.id.LayoutComment);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			//Set views if there's data
			if (arrayComments != null 
					&& position < arrayComments.size()
					&& arrayComments.get(position) != null)
			{
				if (arrayComments.get(position).getUser() != null)
				{
					//Set views
					imageLoader.DisplayImage(arrayComments.get(position).getUser().getAvatar(), viewHolder.imageUser);
					viewHolder.textUserName.setText(arrayComments.get(position).getUser().getName());
					
					//Set city
					String city = arrayComments.get(position).getUser().getCity(); 
					if (city != null && city.length() > 0)
					{
						viewHolder.textCity.setVisibility(View.VISIBLE);
						viewHolder.textCity.setText(arrayComments.get(position).getUser().getCity());
					}
					else
					{
						viewHolder.textCity.setVisibility(View.GONE);
					}
				}
				else
				{
					// A recycled row must not keep the previous comment's user.
					imageLoader.DisplayImage(null, viewHolder.imageUser);
					viewHolder.textUserName.setText("");
					viewHolder.textCity.setVisibility(View.GONE);
				}
				
				viewHolder.textDate.setText(Utils.getDatestamp(PrayCommentsActivity.this.getApplicationContext(), arrayComments.get(position).getDatestamp()));
				
				//Set texts
				viewHolder.textComment.setText(arrayComments.get(position).getContent());
				// The translate link appears when the comment's language code differs from the
				// device's. For example, "es" against locale "en_US" ("en") shows it, and a null
				// language hides it.
				if (arrayComments.get(position).getLanguage() != null 
						&& !arrayComments.get(position).getLanguage().equals(Locale.getDefault().toString().substring(0, 2)))
				{
					viewHolder.buttonTranslate.setVisibility(View.VISIBLE);
				}
				else 
				{
					viewHolder.buttonTranslate.setVisibility(View.GONE);
				}
				
				//Set background for comment that will solve the pray
				if (arrayComments.get(position).is_solved())
				{
					// ARGB value with alpha 0x33 (51 of 255, about 20%) over green marks a solved
					// comment. The opaque white in the else branch resets recycled rows.
					viewHolder.linearComment.setBackgroundColor(0x3300D900);
				}
				else
				{
					viewHolder.linearComment.setBackgroundColor(0xffffffff);
				}
			}
			
			//Translate comment
			viewHolder.buttonTranslate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if (arrayComments != null 
							&& position < arrayComments.size()
							&& arrayComments.get(position) != null
							&& arrayComments.get(position).getContent() != null)
					{
						//Stop previous translate
						if (translateComment != null)
						{
							// cancel(false) lets a running request finish, but AsyncTask skips
							// onPostExecute for a cancelled task, so the old translation is never
							// applied. At most one comment translation is pending at a time.
							translateComment.cancel(false); 
							translateComment = null;
						}
							
						//Translate new comment
						translateComment = new TranslateComment(arrayComments.get(position));
						Connection.executeAsyncTask(translateComment);
					}
				}
			});
				
			return convertView;
		}
	}
	
	/**
	 * Downloads page 0 of the pray's comments, stores them in the local database from the
	 * background thread, and replaces the pray's list on the UI thread. A null result, from no
	 * response, no "comments" key or any exception, leaves the list unchanged.
	 */
	private class GetNewComments extends AsyncTask<String, Void, ArrayList<Comment>> 
	{
		@Override
		protected void onPreExecute() 
		{
			//Show the refreshing view
	        mPullToRefreshLayout.setRefreshing(true);  
	        
			super.onPreExecute();
		}
				
		@Override
		protected ArrayList<Comment> doInBackground(String... arg) 
		{
			try 
			{
				//Get token
            	SharedPreferences prefs = getPrefs(getApplicationContext());
				String url = "https://api.service.example/pray/" + pray.getId() + "/comments?page=" + 0 + "&token=" + prefs.getString("Token", null);
				String string = Connection.getURLContent(url, null);
				
				if (string != null)
				{
					Gson gson = new GsonBuilder().create();
	                JsonParser jParser = new JsonParser();
					
					//Parse response
					JSONObject jsonObject = new JSONObject(string);
					
					if (jsonObject.has("comments"))
					{
						JSONArray jsonArray = jsonObject.getJSONArray("comments");
						
						//Parse comments
						JsonElement jData = jParser.parse(jsonArray.toString());
						JsonArray jObjectArray = jData.getAsJsonArray();	            
						ArrayList<Comment> arrayComments =  gson.fromJson(jObjectArray, new TypeToken<List<Comment>>(){}.getType());
						
						//Save comments
						try
						{
							// Uses the activity's shared commentDBDataSource field, the same one
							// populateFromDB opens on the UI thread.
							if (commentDBDataSource == null) commentDBDataSource = new CommentDBDataSource(getApplicationContext());
							commentDBDataSource.open();
							commentDBDataSource.saveComments(arrayComments, pray.getId());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							commentDBDataSource.close();
						}
						
						return arrayComments;
					}
					else return null;
				}
				else return null;
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) 
		{
			// The indicator is cleared whatever the outcome.
			mPullToRefreshLayout.setRefreshing(false);
			
			if (result != null)
			{
				// The server list replaces whatever the pray held, including comments from the
				// intent or the cache.
				pray.setComments(result);
				
				//Set comments count
				buttonComment.setText(getResources().getQuantityString(R.plurals.countComments, result.size(), result.size()));

				//Set adapter
				if (adapter != null)
 				{
 					adapter.setArrayComments(pray.getComments());
 					adapter.notifyDataSetChanged();
 				}
 				else
 				{
 					adapter = new CommentsAdapter(getApplicationContext(), pray.getComments());
 	    			if (listView != null) listView.setAdapter(adapter);
 				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads a pray by prayId in two stages. onPreExecute, on the UI thread, reads the stored copy
	 * and shows it if found. doInBackground then fetches the pray, saves it, and onPostExecute
	 * shows the fresh copy and scrolls to commentId. Its database sources are its own, not the
	 * activity's fields.
	 */
	public class GetPrayFromServer extends AsyncTask<String, Void, Pray>
    {
    	private PrayDBDataSource prayDBDataSource;
    	private UserDBDataSource userDBDataSource;
    	private CommentDBDataSource commentDBDataSource;
    	private Gson gson;

		@Override
	    protected void onPreExecute()
		{
			//Show the refreshing view
	        mPullToRefreshLayout.setRefreshing(true);  
	        
    		//Init databases
        	if (prayDBDataSource == null) prayDBDataSource = new PrayDBDataSource(getApplicationContext());    	
        	if (userDBDataSource == null) userDBDataSource = new UserDBDataSource(getApplicationContext());
        	if (commentDBDataSource == null) commentDBDataSource = new CommentDBDataSource(getApplicationContext());
        	try
        	{
        		//Get pray
        		prayDBDataSource.open();
        		userDBDataSource.open();
        		commentDBDataSource.open();
				// Reads from the "prays" table. The user and comment sources are passed in so the
				// pray comes back with its user and comments.
				pray = prayDBDataSource.getPray(prayId, userDBDataSource, commentDBDataSource, "prays");
				
				// false because this task's own fetch brings the comments.
				if (pray != null) setPrayViewAndComments(false);
        	}
        	catch (SQLException e1) 
        	{
        		e1.printStackTrace();
			}
        	finally
        	{
        		prayDBDataSource.close();
        		userDBDataSource.close();
        		commentDBDataSource.close();
        	}
	    	
	    	super.onPreExecute();
	    }
	            	
		@Override
		protected Pray doInBackground(String... arg0)
		{
			// This local shadows the field. The field is assigned only in onPostExecute, on the UI
			// thread.
			Pray pray = null;
			try
			{
	        	gson = new GsonBuilder().create();
	        	
	            //Create json parser
	            JsonParser jParser = new JsonParser();
	            
				//Get pray from server
				String url = "https://api.service.example/pray/" + prayId + "?token=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Token", "");
	            String string = Connection.getURLContent(url, null);

				//Parse pray
				JsonElement jData = jParser.parse(string);
	            JsonObject jObject = jData.getAsJsonObject();	                        
	            pray = gson.fromJson(jObject, Pray.class);
	            
	            //Save pray to DB
	            if (prayDBDataSource == null) prayDBDataSource = new PrayDBDataSource(getApplicationContext());
	            if (userDBDataSource == null) userDBDataSource = new UserDBDataSource(getApplicationContext());
	            if (commentDBDataSource == null) commentDBDataSource = new CommentDBDataSource(getApplicationContext());
		        try
		        {
		        	prayDBDataSource.open();
		        	userDBDataSource.open();
		        	commentDBDataSource.open();
					// Stores the fetched pray in the "prays" table along with its user and
					// comments.
					prayDBDataSource.savePray(pray, userDBDataSource, commentDBDataSource, "prays");
		        }
		        catch (Exception e1)
		        {
		        	e1.printStackTrace();
		        }
		        finally
		        {
		        	prayDBDataSource.close();
		        	userDBDataSource.close();
		        	commentDBDataSource.close();
		        }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				pray = null;
			}

			return pray;
		}

	    @Override
	    protected void onPostExecute(Pray result)
	    {
	    	mPullToRefreshLayout.setRefreshing(false);
	    	
			// A null result leaves the field and the screen as onPreExecute set them.
			if (result != null) 
			{
				pray = result;
				setPrayViewAndComments(false);
				
				//Scroll to comment
				try
				{
					// Compares every comment id with commentId. A match at index i is selected at
					// i plus the header count, for example index 2 with one header selects row 3.
					// The loop does not stop at the first match, so with duplicate ids the last
					// posted selection wins. A null comment list throws and is caught below.
					if (commentId != 0)
					{
						for (int i = 0; i < result.getComments().size(); i ++)
						{
							if (pray.getComments().get(i).getId() == commentId) 
							{
								final int position = i;
								
								//Scroll to a spacific comment
								listView.post(new Runnable() 
								{
								    @Override
								    public void run() 
								    {
								    	listView.setSelection(position + listView.getHeaderViewsCount());
								    }
								});
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Returns the pray to the caller as the "pray" extra and finishes. Lists longer than four
	 * (length - 2 > 2) are cut down to their last two comments; for example, 5 comments keep the
	 * 4th and 5th, while 4 are kept whole. The trimming works on the pray's own list, which is
	 * also the one the adapter shows. Inside a parent activity, the result is set on the parent.
	 */
	public void setIntent()
    {
		final Intent intentRefresh = new Intent();
        Bundle bundle = new Bundle();
        try
        {
            ArrayList<Comment> comments = pray.getComments();
            int length = comments.size();
            if (length - 2 > 2)
            {
            	Comment secondLast = comments.get(length - 2);
            	Comment last = comments.get(length - 1);
            	comments.clear();
            	comments.add(secondLast);
            	comments.add(last);
            }
            
            bundle.putParcelable("pray", pray);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        intentRefresh.putExtras(bundle);
        // When this activity is embedded in a parent, the result has to go to that parent.
        if (getParent() == null)
        {
            setResult(RESULT_OK, intentRefresh);
        }
        else
        {
            getParent().setResult(RESULT_OK, intentRefresh);
        }
        
        finish();
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
        {        
	        case android.R.id.home:
	        	// Home returns the result and finishes instead of relying on the parent-activity
	        	// navigation.
	        	setIntent();
	            return true;
	
	        default:
	            return super.onOptionsItemSelected(item);
    	}
    }
	
	@Override 
	public void onBackPressed()
	{
		// setIntent has already set the result and called finish before the default back handling
		// runs.
		setIntent();
		super.onBackPressed();
	}

	@Override
	protected void onResume() 
	{
		//Check if user is registered
		registered = checkIfRegistered(this);
		
		//Amplitude SDK 
		Amplitude.startSession();
		Amplitude.logEvent("Comments Screen");
		
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		//Google Analytics
		Tracker t = ((My5Application) getApplication()).getTracker(My5Application.TrackerName.APP_TRACKER);
	    t.setScreenName(getLocalClassName());
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onPause()
	{
		//Amplitude SDK
		Amplitude.endSession();
		
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//Result from register
		if (requestCode == REGISTER && resultCode == RESULT_OK)
		{
			//Check if user is registered
			registered = checkIfRegistered(this);
			
			//Try to get logged user
	    	getMyUser();
	    	
	    	//Try to send comment
	    	sendComment();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy()
	{
		// cancel(true) interrupts the tracked tasks, and AsyncTask then skips their onPostExecute,
		// so no callback touches this screen's views after it is destroyed.
		if (getPrayFromServer != null) getPrayFromServer.cancel(true);
		if (sendComment != null) sendComment.cancel(true);
		if (getNewComments != null) getNewComments.cancel(true);
		if (translatePray != null) translatePray.cancel(true);
		if (translateComment != null) translateComment.cancel(true);
		
		super.onDestroy();
	}
	
	/**
	 * Fills the header from the given pray. It reads the pray's user without a null check, so
	 * callers must pass a pray that has one; onCreate checks this on the intent path.
	 */
	private void setHeaderView(Pray pray)
	{
		//Set buttons
		buttonTranslate.setVisibility(View.GONE);
		// The translate link is shown only for a pray whose language code differs from the
		// device's first two locale characters.
		if (pray.getLanguage() != null 
				&& !pray.getLanguage().equals(Locale.getDefault().toString().substring(0, 2)))
		{
			buttonTranslate.setVisibility(View.VISIBLE);
		}
		buttonComment.setVisibility(View.VISIBLE);
		buttonComment.setTextColor(getResources().getColor(R.color.pray_text));
		
		//Set comments count
		if (pray.getComments() != null) buttonComment.setText(getResources().getQuantityString(R.plurals.countComments, pray.getComments().size(), pray.getComments().size()));
		
		//Set views from items
		content.setText(pray.getContent());
		
		//Set links to text
		Linkify.addLinks(content, 7, pray.getMentions(), this);
		// Run after addLinks so the new links have their underlines removed.
		Utils.stripUnderlines(content);
		
		name.setText(pray.getUser().getName());
		setTitle(getString(R.string.sharePrayTitle, pray.getUser().getName()));
		city.setText(Utils.getPlace(pray.getUser().getCity(), pray.getUser().getState(), pray.getUser().getCountry()));
		imageLoader.DisplayImage(pray.getUser().getAvatar(), avatar);
		
		// Maps the four known content types to a label and icon. Any other value, or null, hides
		// both views.
		if (pray.getContent_type() != null)
		{
			String content_type = pray.getContent_type();
			textContentType.setVisibility(View.VISIBLE);
			imageContentType.setVisibility(View.VISIBLE);
			if (content_type.equals(Pray.AROUND_YOU))
			{
				textContentType.setText(getString(R.string.prayNearYou));
				imageContentType.setImageResource(R.drawable.ic_location_on_64);
			}
			else if (content_type.equals(Pray.AUTHOR_UPDATE))
			{
				textContentType.setText(getString(R.string.prayAuthorUpdate));
				imageContentType.setImageResource(R.drawable.ic_comment_64);
			}
			else if (content_type.equals(Pray.SOLVED))
			{
				textContentType.setText(getString(R.string.praySolved));
				imageContentType.setImageResource(R.drawable.ic_done_64);
			}
			else if (content_type.equals(Pray.THANKSGIVING))
			{
				textContentType.setText(getString(R.string.prayThanksGiving));
				imageContentType.setImageResource(R.drawable.ic_insert_emoticon_64);
			}
			else
			{
				textContentType.setVisibility(View.GONE);
				imageContentType.setVisibility(View.GONE);
			}
		}
		else
		{
			textContentType.setVisibility(View.GONE);
			imageContentType.setVisibility(View.GONE);
		}
		
		//Set pray button state and count
		praysCount.setText(Integer.toString(pray.getPrays_count()));
		
		// The pray button is always shown disabled and gray on this screen.
		buttonPray.setEnabled(false);
		buttonPray.setTextColor(getResources().getColor(R.color.gray_text));
		
		if (pray.isFeatured()) linearFeatured.setVisibility(View.VISIBLE);
		else linearFeatured.setVisibility(View.GONE);
		
		datestamp.setText(Utils.getDatestamp(getApplicationContext(), pray.getDatestamp()));
		
		// A subscriber whose unit is 0 gets the badge, and a non-subscriber with unit 0 has it
		// hidden. For any other unit, the badge keeps its current visibility.
		if (pray.getUser().isSubscriber() && pray.getUser().getUnit() == 0)
		{
			imageBadge.setVisibility(View.VISIBLE);
			imageBadge.setImageResource(R.drawable.velriza_badge);
			imageBadge.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Amplitude.logEvent("Tap on donate from badge in feed");
				}
			});
		}
		else if (pray.getUser().getUnit() == 0)
		{
			imageBadge.setVisibility(View.GONE);
		}
		
		//Translate text
		buttonTranslate.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				//Translate pray
				translatePray = new TranslatePray();
				Connection.executeAsyncTask(translatePray);				
			}
		});
	}
	
	/**
	 * Requests a translation of the pray into the device's language and returns the "translation"
	 * field, or null on any failure. On success, the translated text replaces the pray's content
	 * in memory only, and the translate link is hidden.
	 */
	public class TranslatePray extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			//Show the refreshing view
	        mPullToRefreshLayout.setRefreshing(true); 

			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0)
		{
			String result = null;
			if (pray != null)
			{
				String url = "https://api.service.example/pray/" + pray.getId() + "/translate?to=" + Locale.getDefault().toString().substring(0, 2);
				try
				{
					String string = Connection.getURLContent(url, null);
					
					if (string != null)
					{
						JSONObject jsonObject = new JSONObject(string);
						if (jsonObject.has("translation"))
						{
							result = jsonObject.getString("translation");
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			//Hide loading view
	        mPullToRefreshLayout.setRefreshing(false); 
			
			if (result != null && buttonTranslate != null && adapter != null && pray != null)
			{
				//Hide button translate
				buttonTranslate.setVisibility(View.GONE);
				
				//Set result to content
				pray.setContent(result);
				content.setText(pray.getContent());
				
				//Refresh adapter
				adapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Holds the same Comment object the adapter shows, so setting its content and notifying the
	 * adapter updates that row in place. The text changes only in memory.
	 */
	public class TranslateComment extends AsyncTask<String, Void, String>
	{
		private Comment comment;
		
		public TranslateComment (Comment comment)
		{
			this.comment = comment;
		}
		
		@Override
		protected void onPreExecute()
		{
			//Show the refreshing view
	        mPullToRefreshLayout.setRefreshing(true); 
	        
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0)
		{
			String result = null;
			// The request still builds its URL from the stored comment's id.
			if (pray != null)
			{
				String url = "https://api.service.example/comments/" + comment.getId() + "/translate?to=" + Locale.getDefault().toString().substring(0, 2);
				try
				{
					String string = Connection.getURLContent(url, null);
					
					if (string != null)
					{
						JSONObject jsonObject = new JSONObject(string);
						if (jsonObject.has("translation"))
						{
							result = jsonObject.getString("translation");
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			//Hide loading view
	        mPullToRefreshLayout.setRefreshing(false); 
	        
			if (result != null && comment != null && adapter != null)
			{
				comment.setContent(result);
				adapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts a comment that sendComment has already shown locally. A failed post takes the local
	 * copy off the list and puts its text back in the box.
	 */
	private class SendComment extends AsyncTask<Comment, Void, String> 
	{
		/**
		 * Kept so onPostExecute can take back and restore exactly the comment this task posted.
		 */
		private Comment comment;

		@Override
		protected void onPreExecute() 
		{
			//Show the refreshing view
	        mPullToRefreshLayout.setRefreshing(true); 
	        
			super.onPreExecute();
		}
				
		@Override
		protected String doInBackground(Comment... params) 
		{
			comment = params[0];
			try 
			{
				//Get preferences
				SharedPreferences prefs = getPrefs(getApplicationContext());

				//Prepare data
				String url = "https://api.service.example/pray/" + pray.getId() + "/comment";
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("token", prefs.getString("Token", null));
				data.put("content", params[0].getContent());

				//Send comment
				Connection.postMethod(url, data, "POST", prefs);

				//Save comment to DB
				if (commentDBDataSource == null) commentDBDataSource = new CommentDBDataSource(getApplicationContext());
				try
				{
					userDBDataSource.open();
					commentDBDataSource.open();
					// Saved only after the post call returns, so a failed post never reaches the
					// local database.
					commentDBDataSource.saveComment(params[0], pray.getId());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					userDBDataSource.close();
					commentDBDataSource.close();
				}
				
				// "" means the post and the save were attempted, null means an exception occurred
				// and onPostExecute takes the comment back.
				return "";
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			//Hide loading view
	        mPullToRefreshLayout.setRefreshing(false); 
	        
			if (result == null)
			{
				// ArrayList.remove drops the first element equal to this comment, which is the one
				// sendComment added.
				pray.getComments().remove(comment);
				adapter.notifyDataSetChanged();
				editComment.setText(comment.getContent());
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts a thank for the comment id given as params[0], with the stored token. It does nothing
	 * while no pray is loaded, has no UI callbacks, and returns null in every case.
	 */
	public class ThankComment extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			if (pray != null)
			{
				String url = "https://api.service.example/comments/" + params[0] + "/thank";
				try
				{
					SharedPreferences prefs = getPrefs(getApplicationContext());
    				HashMap<String, String> data = new HashMap<String, String>();
	            	data.put("token", prefs.getString("Token", null));
					Connection.postMethod(url, data, "POST", null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return null;
		}
	}
}
