/*
 * Lets the user browse Facebook friends, then one friend's albums, then one album's photos, and
 * returns the chosen photo as a downloaded temp file path in the result intent under
 * KEY_FILE_NAME. onCreate shows the friend list and calls authorize, which restores a saved token
 * or runs the login dialog before getFriends sends the first Graph request. Every request reports
 * back to onComplete, which parses the reply according to the current mode. onItemClick sets the
 * next mode before sending the next request, so the reply is parsed in the right shape. In photo
 * mode a background thread downloads thumbnails into a cache, and onBackPressed steps back one
 * level.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbLoad extends Activity  implements AsyncFacebookRunner.RequestListener,
	AdapterView.OnItemClickListener {

    /**
     * Intent extra keys: the caller passes the orientation, and the result intent carries the
     * saved photo path.
     */
    public static final String KEY_ORIENTATION="KeyOrientation";
    public static final String KEY_FILE_NAME="KeyFileNmae";
    
    /**
     * Browsing levels, stored in mode; they choose which view is visible and how onComplete reads
     * the next Graph reply.
     */
    static final int MODE_FRIENDS=0;
    static final int MODE_ALBUMS=1;
    static final int MODE_PHOTOS=2;
    
    ListView listView;
    GridView galleryView;
    TextView caption;
    
    PhotosAdapter photosAdapter;
    
    private SharedPreferences mPrefs;
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    /**
     * Handshake with the thumbnail thread: the UI thread sets stopThread, and the worker sets
     * threadStoped once it has left its loop.
     */
    private volatile boolean stopThread;
    private volatile boolean threadStoped = true;
    
    private ArrayAdapter<AlbumFriendItem> friendArrayAdapter;
    private ArrayAdapter<AlbumFriendItem> albumArrayAdapter;
    private int mode;
    ProgressDialog progressFb;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra given, SCREEN_ORIENTATION_BEHIND makes this activity follow the
        // orientation of the activity beneath it.
        setRequestedOrientation(getIntent().getIntExtra(KEY_ORIENTATION,
       		 ActivityInfo.SCREEN_ORIENTATION_BEHIND)); 
        setContentView(R.layout.fbload);
        
        mPrefs = getSharedPreferences("com.zenvetec.fb", Context.MODE_PRIVATE);
        
		listView = (ListView) findViewById(R.id.albums);
		listView.setOnItemClickListener(this);
		galleryView = (GridView) findViewById(R.id.photos);
		galleryView.setOnItemClickListener(this);
		
		caption = (TextView) findViewById(R.id.caption);
        
        setMode(MODE_FRIENDS);
        
        // Comes last because it may call getFriends at once, which uses the views found above.
        authorize();
    }
    

	/**
	 * Switches between the list (friends or albums) and the photo grid, and sets the caption to
	 * match.
	 */
	private void setMode(int newMode)
	{
		mode=newMode;
		switch(mode)
		{
		case MODE_FRIENDS:
			listView.setVisibility(View.VISIBLE);
			galleryView.setVisibility(View.INVISIBLE);
			caption.setText(getString(R.string.select_friend));
			break;
		case MODE_ALBUMS:
			listView.setVisibility(View.VISIBLE);
			galleryView.setVisibility(View.INVISIBLE);
			caption.setText(getString(R.string.select_album));
			break;
		case MODE_PHOTOS:
			listView.setVisibility(View.INVISIBLE);
			galleryView.setVisibility(View.VISIBLE);
			caption.setText(getString(R.string.select_photo));
			break;
		}
	}

    @Override
	public void onBackPressed() {
    	// From friends the activity closes as canceled; from albums the stored friend adapter is
    	// put back with no new request; from photos the thumbnail thread is stopped before
    	// albumArrayAdapter, still on listView, is shown again.
    	if (mode == MODE_FRIENDS)
    	{
    		setResult(RESULT_CANCELED, null);
	    	finish();
    	}
    	else if (mode == MODE_ALBUMS)
    	{
    		listView.setAdapter(friendArrayAdapter);
    		listView.setEnabled(true);
    		setMode(MODE_FRIENDS);
    	}
    	else
    	{
    		stoploadicons();
    		listView.setVisibility(View.VISIBLE);
    		setMode(MODE_ALBUMS);
    	}
	}
	/**
	 * A saved expiry of 0 means none was stored, and isSessionValid then decides whether the login
	 * dialog is needed.
	 */
	void authorize()
	{
 		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}
		
		if(!facebook.isSessionValid()) {
			// All permissions are passed as one comma-joined string, not as separate array
			// elements.
			facebook.authorize(this, new String[] {
        		"user_photos,friends_photos,publish_checkins,publish_actions,publish_stream"
			}, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// Stores the token and expiry so the next launch can skip the login dialog.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires", facebook.getAccessExpires());
					editor.commit();
					getFriends();
				}
            
				@Override
				public void onFacebookError(FacebookError e) {fbError(e.getMessage());}
            
				@Override
				public void onError(DialogError e) {fbError(e.getMessage());}
            
				@Override
				public void onCancel() {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			});
		}
		else
			getFriends();
		
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Hands the result to the SDK so a login done through another activity reaches the
    	// DialogListener above.
    	facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
   // *************************************************************************
	private void fbError(String error)
	{
		// The dialog can't be canceled, and its only button closes the activity with
		// RESULT_CANCELED.
		AlertDialog.Builder builder = new AlertDialog.Builder(FbLoad.this);
		String strMsg=getString(R.string.fb_error)+error;
		String strYes=getString(R.string.ok);
		builder.setMessage(strMsg).setCancelable(false)
		.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();   
	} // fbError
	
    // *************************************************************************
	private void getFriends()
	{
  	   progressFb=ProgressDialog.show(FbLoad.this, "", getString(R.string.please_wait), true);
  	   Bundle p = new Bundle();
  	   // The reply comes to onComplete, where mode is still MODE_FRIENDS.
  	   p.putString("metadata", "1");
  	   new AsyncFacebookRunner(facebook).request("me/friends", 
  				 p, this);
		
	}
    // *************************************************************************
    @Override
    public void onComplete(final String response, final Object state)
    {
    	// The runner calls back off the UI thread, so adapters are attached through runOnUiThread;
    	// the adapter is built here, and the Runnable reads the field when it runs.
    	progressFb.dismiss();
    	if (mode==MODE_FRIENDS) try
    	{
    		JSONObject rootObj = new JSONObject(response);
    		JSONArray itemList = rootObj.getJSONArray("data");
			final int albumCount = itemList.length();
			final ArrayList<AlbumFriendItem> albums = new ArrayList<AlbumFriendItem>();
			// A leading entry with id "me" means choosing it requests me/albums, the user's own
			// albums.
			albums.add(new AlbumFriendItem("me", getString(R.string.my_photos), ""));
			for (int albumIndex = 0;albumIndex < albumCount;albumIndex++)
			{
				JSONObject album = itemList.getJSONObject(albumIndex);
				String description="";
			    // A missing description becomes "" and does not drop the entry.
			    try { description = album.getString("description"); } catch (JSONException e){description="";}
			    albums.add(new AlbumFriendItem(album.getString("id"), album.getString("name"), description));
			}
			if (albums.size() > 0)
			{
				// ArrayAdapter shows each row through AlbumFriendItem.toString, which is the name.
				friendArrayAdapter = new ArrayAdapter<AlbumFriendItem>(getApplicationContext(), R.layout.fb_album_item,albums);
				runOnUiThread(new Runnable(){
        			public void run() {	
        				if ((friendArrayAdapter != null)&&(!friendArrayAdapter.isEmpty()))
        				{
        					listView.setAdapter(friendArrayAdapter);
        					listView.setEnabled(true);
        				}
        				else
        				{
	    	    			// When the adapter is empty, a single "no album" row is shown and the
	    	    			// list is disabled so it can't be clicked.
	    	    			ArrayList<String> albums = new ArrayList<String>();
	    	    			albums.add(getString(R.string.no_album));
	    	    			ArrayAdapter<String> ll=new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,albums);
        					listView.setAdapter(ll);
        					listView.setEnabled(false);
        				}
        			}});
			}
    	} catch (JSONException e){} // catch *** FRIENDS ***************************
    	
    	
    	else if (mode==MODE_ALBUMS) try
    	{
    		JSONObject rootObj = new JSONObject(response);
    		JSONArray itemList = rootObj.getJSONArray("data");
			final int albumCount = itemList.length();
			final ArrayList<AlbumFriendItem> albums = new ArrayList<AlbumFriendItem>();
			for (int albumIndex = 0;albumIndex < albumCount;albumIndex++)
			{
				JSONObject album = itemList.getJSONObject(albumIndex);
				String description="";
			    try { description = album.getString("description"); } catch (JSONException e){description="";}
			    albums.add(new AlbumFriendItem(album.getString("id"), album.getString("name"), description));
			}
			{
				// Built even for an empty reply, so an album with no entries shows the disabled
				// "no album" row.
				albumArrayAdapter = new ArrayAdapter<AlbumFriendItem>(getApplicationContext(), R.layout.fb_album_item,albums);
				runOnUiThread(new Runnable(){
        			public void run() {	
        				if ((albumArrayAdapter != null)&&(!albumArrayAdapter.isEmpty()))
        				{
        					listView.setAdapter(albumArrayAdapter);
        					listView.setEnabled(true);
        				}
        				else
        				{
	    	    			ArrayList<String> albums = new ArrayList<String>();
	    	    			albums.add(getString(R.string.no_album));
	    	    			ArrayAdapter<String> ll=new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,albums);
        					listView.setAdapter(ll);
        					listView.setEnabled(false);
        				}
        			}});
			}
    	} catch (JSONException e){} // catch *** ALBUMS ***************************
    	else
    	{
    	try
    	{
    		JSONObject rootObj = new JSONObject(response);
    		JSONArray itemList = rootObj.getJSONArray("data");
			final int count = itemList.length();
			final ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
			for (int i = 0;i < count;i++)
			{
				// Each photo must have picture, source and icon; a missing key throws, and the
				// whole list is dropped by the silent catch below.
				JSONObject photo = itemList.getJSONObject(i);
				String pictureUrl=photo.getString("picture");
				String sourceUrl=photo.getString("source");
				String iconUrl=photo.getString("icon");
			    photos.add(new PhotoItem(pictureUrl, sourceUrl, iconUrl));
			}
			if (photos.size() > 0)
			{
				photosAdapter = new PhotosAdapter(getApplicationContext(), photos);
				runOnUiThread(new Runnable(){
        			public void run() {	
        				if (photosAdapter != null)
        				{
        					galleryView.setAdapter(photosAdapter);
        				}
        				// Starts only after the adapter is attached, since the loader thread reads
        				// items through galleryView.getItemAtPosition.
        				startloadicons();
        			}});
			}
    	} catch (JSONException e){} // catch *** PHOTOS ***************************
    	
		listView.setVisibility(View.INVISIBLE);
		galleryView.setVisibility(View.VISIBLE);
    	}
    	
 	}
    // *************************************************************************

    @Override
    public void onIOException(IOException e, Object state) {
    	// On a failed request only the progress dialog is closed; the views stay in the state
    	// setMode left them in.
    	progressFb.dismiss();
    }

    // *************************************************************************

    @Override
    public void onFileNotFoundException(FileNotFoundException e,
            Object state) {
    	progressFb.dismiss();
    }

    // *************************************************************************
    @Override
    public void onMalformedURLException(MalformedURLException e,
            Object state) {
    	progressFb.dismiss();
    }

    // *************************************************************************
    @Override
    public void onFacebookError(FacebookError e, Object state) {
    	progressFb.dismiss();
    }
    
	// *************************************************************************
    
	private String writeTmpFile(InputStream is)
	{
		String fileName;
		try
		{
    	// The temp manager names the file with prefix "Caricature" and extension ".jpg"; if it
    	// returns null, null is returned and no file is written.
    	fileName = StartActivity.tempManager.getFileName("Caricature", "", ".jpg");
    	if (fileName!=null)
    	{
   			File file = new File(fileName);
    	    FileOutputStream fOut = new FileOutputStream(file);
   			// Copies in 16 KB chunks until read returns -1. The caller owns the stream and closes
   			// it.
   			byte[] data = new byte[16*1024];
    		while(true) 
    		{
    			int nRead = is.read(data, 0, data.length);
    			if (nRead == -1)
    				break;
    			fOut.write(data, 0, nRead);
    		}
    		fOut.close();
    	} // fileName OK
		}// try
		catch(Exception e)
		{
			// Any failure returns "", which the caller treats the same as null.
			fileName="";
		}
		return fileName;
	} // writeTmpFile
    
	// *************************************************************************
    
	private String writeTmpFile(String strUrl)
	{
		String fileName = "";
		try
		{
			// The cache name is the URL's hashCode: a hash of -12345 gives tmpPath + "-12345". A
			// file that already exists is returned without a download, so URLs with equal hashes
			// share one file.
			fileName = StartActivity.tempManager.tmpPath + Integer.toString(strUrl.hashCode());
   			File file = new File(fileName);
   			if (file.exists())
   				return fileName;
    	    URL url = new URL(strUrl);
    	    InputStream is = url.openStream();
    	    FileOutputStream fOut = new FileOutputStream(file);
   			byte[] data = new byte[16*1024];
    		while(true) 
    		{
    			int nRead = is.read(data, 0, data.length);
    			if (nRead == -1)
    				break;
    			fOut.write(data, 0, nRead);
    		}
    		is.close();
    		fOut.close();
		}// try
		catch(Exception e)
		{
			// a broken download leaves no part file to be taken for a cached thumbnail
			new File(fileName).delete();
			fileName="";
		}
		return fileName;
	} // writeTmpFile
    
	// *************************************************************************
	private void stoploadicons()
	{
		// Polls every 100 ms until the worker sets threadStoped, so the UI thread can wait for the
		// current thumbnail download to finish.
		stopThread=true;
		while (!threadStoped)
			try
			{
				Thread.sleep(100);
			} catch (Exception e) {}
	} // stoploadicons
	
	// *************************************************************************

	private void startloadicons()
	{
		if (photosAdapter == null)
			return;
		// threadStoped starts true, so a stop requested before the worker runs returns at once;
		// the worker then sees stopThread at the top of its loop and quits.
		stopThread=false;
		threadStoped=true;
		final int count=photosAdapter.getCount();
		if (count==0)
			return;
		// Created on the UI thread (startloadicons runs inside runOnUiThread), so each message
		// redraws the grid there.
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				photosAdapter.notifyDataSetChanged();
			}
		};
		Thread thread = new Thread()
		{
	        @Override
	        public void run()
	        {
	        	threadStoped=false;
	        	for (int i=0;i<count;i++)
	        	{
	        		if (stopThread)
	        		{
	        			threadStoped=true;
	        			break;
	        		}
 	        		PhotoItem item=(PhotoItem)galleryView.getItemAtPosition(i);
	        		// On failure localPath becomes "", which is not null, so getView takes the
	        		// decode branch for that cell, not the placeholder branch.
	        		item.localPath=writeTmpFile(item.pictureUrl);
	        		handler.sendEmptyMessage(0);
	        	} // count
	        	threadStoped=true;
	        } 
	    };
	    thread.start();
	} // startloadicons
	
	
	/**
	 * Row item for friends and albums: id builds the next Graph path (id + "/albums" or
	 * "/photos"), and toString gives the shown name.
	 */
	class AlbumFriendItem {
		 
	    public String name;
	    public String id;
	    public String description;
	 
	    public AlbumFriendItem(String id, String name, String description) {
	        this.id = id;
	        this.name = name;
	        this.description = description;
	    }
	    public String toString() {
	        return name;
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id)
	{
		if (av == listView)
		{
			AlbumFriendItem item=(AlbumFriendItem) listView.getItemAtPosition(pos);
			progressFb=ProgressDialog.show(FbLoad.this, "", getString(R.string.please_wait), true);
			Bundle p = new Bundle();
			p.putString("metadata","1");
			AsyncFacebookRunner mAsyncRunner=new AsyncFacebookRunner(facebook);
			// The mode changes before the request so onComplete parses the reply as albums or as
			// photos.
			if (mode == MODE_FRIENDS)
			{
				setMode(MODE_ALBUMS);
				mAsyncRunner.request(item.id+"/albums", p, this);
			}
			else
			{
				setMode(MODE_PHOTOS);
				mAsyncRunner.request(item.id+"/photos", p, this);
			}
  	   }
  	   else if (av == galleryView)
	   {
		   progressFb=ProgressDialog.show(FbLoad.this, "", getString(R.string.please_wait), true);
		   // Cleared on each tap so a success from an earlier tap can't finish the activity.
		   downloadOK=false;
		   final PhotoItem item=(PhotoItem) galleryView.getItemAtPosition(pos);
		   // Made on the UI thread; it always closes the progress dialog and finishes with
		   // RESULT_OK only when the download worked.
		   final Handler handler = new Handler() 
		   {
		   		@Override
		   		public void handleMessage(Message msg) 
		   		{
		   			progressFb.dismiss();
		   			if (downloadOK)
		   			{
				   		Intent i = new Intent();
				   		i.putExtra(KEY_FILE_NAME, strTmpFile);
				   		setResult(RESULT_OK, i);
		   				finish();
		   			}
		   		}
		   };
		   Thread thread = new Thread()
		   {
		        @Override
		        public void run()
		        {
		     	   try
		    	   {
		     		   // Downloads the full-size source URL, not the thumbnail, into a new temp
		     		   // file.
		     		   URL url = new URL(item.sourceUrl);
		     		   InputStream is = url.openStream();
		     		   strTmpFile=writeTmpFile(is);
		     		   is.close();
		     		   // A null or empty path from writeTmpFile becomes an IOException carrying
		     		   // the storage message, so the user sees it through fbError.
		     		   if (strTmpFile == null || strTmpFile.length() == 0)
		     			   throw new IOException(getString(R.string.cantsdcard));
		     		  downloadOK=true;
		    	   }// try
		    	   catch(Exception e)
		    	   {
		    		   final String message=e.getMessage();
		    		   // the dialog has to be built on the UI thread
		    		   runOnUiThread(new Runnable(){
		    			   public void run() {
		    				   fbError(message);
		    			   }});
		    	   }
		       		// Sent on both success and failure, so the progress dialog is always closed.
		       		handler.sendEmptyMessage(0);
		        } 
		   };
		   thread.start();
	       
	   }
	}


	/**
	 * Written by the download thread and read by the handler once its message arrives.
	 */
	String strTmpFile;
	boolean downloadOK = false;
	
	// *************************************************************************
	// *************************************************************************
	// *************************************************************************

	public class PhotoItem {
		 
	    String pictureUrl;
	    String sourceUrl;
	    String iconUrl;
	    /**
	     * Null until the thumbnail thread stores a cached file path, or "" on failure.
	     */
	    String localPath;
	 
	 
	    public PhotoItem(String pictureUrl, String sourceUrl, String iconUrl){
	    	this.pictureUrl=pictureUrl;
	    	this.sourceUrl=sourceUrl;
	    	this.iconUrl=iconUrl;
	    }
	}

	/**
	 * Grid adapter over PhotoItem; it shows each cached thumbnail, or a placeholder until one is
	 * loaded.
	 */
	public class PhotosAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<PhotoItem> photos;

		public PhotosAdapter(Context context,ArrayList<PhotoItem> photos) {
			this.context = context;
			this.photos=photos;
		}
		
		/**
		 * Replaces the item at pos; pos must be inside the list.
		 */
		void setItem(PhotoItem item, int pos)
		{
			photos.set(pos, item);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, since items have no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new ImageView(context);
    		     float dipValue=120;
    		     Resources r=getResources();
    		     // Cells are 120 dp square; at a display density of 2.0 that is 240 px.
    		     float pix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
			     imageView.setLayoutParams(new AbsListView.LayoutParams((int)pix, (int)pix));
				imageView.setPadding(8, 8, 8, 8);
			
			} else {
				imageView = (ImageView) convertView;
			}
			final String path=photos.get(position).localPath;
			
			// Null means not yet downloaded, so the emptyicon placeholder is shown.
			if (path!=null)
			{
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				try
				{
					// A decode failure is swallowed, and the cell keeps whatever image it had.
					Bitmap bitmap=BitmapFactory.decodeFile(path);
					imageView.setImageBitmap(bitmap);
				}catch(Exception e){}
			}
			else
			{
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(R.drawable.emptyicon);
			}
		return imageView;
	 }
	}

}
