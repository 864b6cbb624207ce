/*
 * Turns screen views, custom events, goals, purchases and installs into GET query strings, queues
 * them, and sends them to a tracking server on one background thread. Each track method reads the
 * context, the stored referrer and the advertising ID, then calls updateSession to refresh the
 * shared session ID. It builds the query, appends the cached device parameters and offers the
 * string to a static queue. When the device reports a network connection, uploadTrack schedules
 * UploadTrackRunnable, which drains the queue from the head through TryUpload. Session, age,
 * gender, advertising ID and the queue are static, so every instance and tracker shares them.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NSWTrackManager
{
	/**
	 * Pending query strings, oldest first; entries stay here while offline and are removed only by
	 * the upload runnable, after each send attempt finishes.
	 */
	private static final ConcurrentLinkedQueue<String> queue  = new ConcurrentLinkedQueue<String>();
	/**
	 * Guards offers and polls; the runnable's peek happens outside this lock and relies on the
	 * queue's own thread safety.
	 */
	private static final Object queueLock = new Object();
	/**
	 * One worker thread, so scheduled upload runs never execute at the same time.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Set while the runnable is draining the queue, so track calls don't schedule a second run;
	 * entries offered meanwhile are picked up by the running loop.
	 */
	private static boolean				isUploading 					= false;
	private static boolean				isLoggable						= true;
	private static boolean				isTestMode						= false;
	/**
	 * Idle gap in seconds after which updateSession starts a new session ID.
	 */
	private static long					sessionExpirationTime 			= 60;
	/**
	 * Epoch seconds of the last tracked call; it starts at 0, so the first updateSession sees a
	 * gap larger than the expiration and starts a new session.
	 */
	private static long					lastActionTime;
	/**
	 * Session ID, the epoch second at which the current session started.
	 */
	private static long					sid								= 0;
	private	static int					mAge							= 0;
	private	static int					mGender							= 0;
	private boolean						isHasAdvertisingId				= false;
	public	static String				mAdvertisingId					= null;
	/**
	 * Device parameters already in query form, appended raw after "&"; rebuilt when the session
	 * changes or the string is still empty.
	 */
	private static String				userDeviceURI					= null;
	private static NSWTrackManager		sInstance;
	
    /**
     * Creates the shared instance on the first call; the state it exposes is static either way.
     */
    public static NSWTrackManager getInstance()
    {
        if(sInstance == null)
        	sInstance = new NSWTrackManager();
        return sInstance; 
    }
	
	public NSWTracker getTracker(Context ctx, String appId)
	{
		if(ctx == null || appId == null)
			return null;
		
		return new NSWTracker(ctx, appId);
	}
	
	public void setTestMode(boolean mode)
	{
		isTestMode = mode;
	}
	
	public boolean isLoggable()
	{
		return isLoggable;
	}
	
	private boolean isTestMode()
	{
		return isTestMode;
	}
	
	public void setSessionExpirationTime(long seconds)
	{
		this.sessionExpirationTime = seconds;
	}
	
	/**
	 * Sets a new session ID without touching lastActionTime, so the next updateSession may still
	 * replace it if the gap already exceeds the expiration.
	 */
	public void initSession()
	{
		sid = System.currentTimeMillis() / 1000;
	}
	
	/**
	 * Starts a new session when the gap since lastActionTime exceeds sessionExpirationTime or the
	 * clock went backward, and always records the current second, so each call extends the
	 * session. With the default 60: last action at 1000 and a call at 1061 gives 61 > 60, so sid
	 * becomes 1061 and true is returned; a call at 1060 keeps the old sid.
	 */
	private boolean updateSession()
	{
		boolean isSessionChanged = false;
		long curTime = System.currentTimeMillis() / 1000;
		if ((curTime - this.lastActionTime > this.sessionExpirationTime) ||
			(curTime - this.lastActionTime < 0) )
		{
			sid = curTime;
			isSessionChanged = true;
		}
		
		this.lastActionTime = curTime;
		return isSessionChanged;
	}
	
	public void setGender(int gender)
	{
		this.mGender = gender;
	}
	
    /**
     * Setters store 1 for male and 2 for female; the default 0 is sent when neither was called.
     */
    public void setGenderMale()
    {
    	this.mGender = 1;
    }
	
    public void setGenderFemale()
    {
    	this.mGender = 2;
    }
	
	private int getGender()
	{
		return this.mGender;
	}

    public void setAge(int age)
    {
    	this.mAge = age;
    }
    
	private int getAge()
	{
		return this.mAge;
	}

    /**
     * Sets the flag read by getHasAdvertisingId even for a null or empty ID; the track methods
     * still leave such an ID out of the query through their length check.
     */
    public void setAdvertisingId(String advertisingId)
    {
    	this.mAdvertisingId = advertisingId;
    	this.isHasAdvertisingId = true;
    }

	private String getAdvertisingId()
	{
		return this.mAdvertisingId;
	}
    public boolean getHasAdvertisingId()
    {
    	return this.isHasAdvertisingId;
    }

	public static String getSDKVersion()
	{
		return "1.1.2";
	}

	/**
	 * Records a screen view, sending the trimmed viewName if given, otherwise the context's class
	 * name. Does nothing when the context was collected or appid or udid is null.
	 */
	public void track(WeakReference<Context> ctxtRef, String appid, String udid, String viewName)
	{
		if(ctxtRef == null || ctxtRef.get() == null || appid == null || udid == null)
			return;

		Context ctx	= ctxtRef.get();
		String className 	= ctx.getClass().getName();
		String packageName  = ctx.getApplicationContext().getPackageName();
		// Referrer stored earlier under this preferences key; a missing value is sent as an empty
		// parameter.
		String referrer 	= PrefsManager.readPrefs(ctx, "IR_");
		String sAdvId		= this.getAdvertisingId();
		String udidStr 		= udid;
		// An empty udid falls back to an ID from UserDevice, which is given the advertising ID.
		if(udidStr == null || udidStr.length() == 0)
			udidStr = UserDevice.getDeviceUDID(ctx, sAdvId);
		// Runs before sid is appended, so the query carries the refreshed session ID.
		boolean isSessionChanged = this.updateSession();

		// Build Query
		String dataQuery = "/track?";
		dataQuery += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");	
		dataQuery += "&appid=" + appid;	
		dataQuery += "&udid=" + udidStr;
		dataQuery += "&sid=" + this.sid;
		dataQuery += "&flag=1";
		dataQuery += "&view=" + Utils.encodeUrl(viewName != null ? viewName.trim() : className);
		dataQuery += "&pkg=" + Utils.encodeUrl(packageName != null ? packageName : "");
		dataQuery += "&referrer=" + Utils.encodeUrl(referrer != null ? referrer : "");
		dataQuery += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(ctx));
		dataQuery += "&gen=" + this.getGender();
		dataQuery += "&age=" + this.getAge();
		dataQuery += "&sdk_version=" + Utils.encodeUrl(getSDKVersion());
		
		// Rebuilds the cached device parameters only on a new session, so calls within one session
		// reuse the same string.
		if(isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0)
			this.userDeviceURI = UserDevice.getUserDeviceToUri(ctx);
		
		dataQuery += "&" + this.userDeviceURI;

		if(sAdvId != null && sAdvId.length()>0)
			dataQuery += "&android_ad_id=" + Utils.encodeUrl(sAdvId);

		if(isTestMode())
			dataQuery += "&tsmd=1";
		
		// Queues the event first, so it is kept when there is no network and sent by a later call
		// that finds a connection.
		this.synchronizedOfferQueue(dataQuery);
		
		if(Utils.isNetworkConnected(ctx))
			this.uploadTrack();
		
		if(isLoggable())
			Log.v("NSW", "Start View: " + dataQuery);
	}

	/**
	 * Same flow as track, sent to the purchase path with product and currency trimmed and
	 * URL-encoded; price uses Java's default double formatting, so 2.5 is sent as "2.5" and 3 as
	 * "3.0".
	 */
	public void trackPurchaseEvent(WeakReference<Context> ctxtRef, String appid, String udid, String product, double price, String currencyCode)
	{
		if(ctxtRef == null || ctxtRef.get() == null || appid == null || udid == null || product == null || currencyCode == null)
			return;

		Context ctx	= ctxtRef.get();
		String packageName  = ctx.getApplicationContext().getPackageName();
		String referrer 	= PrefsManager.readPrefs(ctx, "IR_");
		String sAdvId		= this.getAdvertisingId();
		String udidStr 		= udid;
		if(udidStr == null || udidStr.length() == 0)
			udidStr = UserDevice.getDeviceUDID(ctx, sAdvId);
		
		product						= Utils.encodeUrl(product.trim());
		currencyCode				= Utils.encodeUrl(currencyCode.trim());
		boolean isSessionChanged 	= this.updateSession();

		// Build Query
		String dataQuery = "/purchase?";
		dataQuery += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");
		dataQuery += "&appid=" + appid;	
		dataQuery += "&udid=" + udidStr;
		dataQuery += "&sid=" + this.sid;
		dataQuery += "&product=" + product;
		dataQuery += "&price=" + price;
		dataQuery += "&currency=" + currencyCode;
		dataQuery += "&pkg=" + Utils.encodeUrl(packageName != null ? packageName : "");
		dataQuery += "&referrer=" + Utils.encodeUrl(referrer != null ? referrer : "");
		dataQuery += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(ctx));
		dataQuery += "&gen=" + this.getGender();
		dataQuery += "&age=" + this.getAge();
		dataQuery += "&sdk_version=" + Utils.encodeUrl(getSDKVersion());
		
		if(isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0)
			this.userDeviceURI = UserDevice.getUserDeviceToUri(ctx);
		
		dataQuery += "&" + this.userDeviceURI;

		if(sAdvId != null && sAdvId.length()>0)
			dataQuery += "&android_ad_id=" + Utils.encodeUrl(sAdvId);

		if(isTestMode())
			dataQuery += "&tsmd=1";

		this.synchronizedOfferQueue(dataQuery);

		if(Utils.isNetworkConnected(ctx))
			this.uploadTrack();

		if(isLoggable())
			Log.v("NSW", "Purchase Event: " + dataQuery);
	}

	/**
	 * Same flow as track for a named custom action, which is trimmed and URL-encoded before being
	 * added.
	 */
	public void trackEvent(WeakReference<Context> ctxtRef, String appid, String udid, String action)
	{
		if(ctxtRef == null || ctxtRef.get() == null || appid == null || udid == null || action == null)
			return;

		Context ctx	= ctxtRef.get();
		String packageName  = ctx.getApplicationContext().getPackageName();
		String referrer 	= PrefsManager.readPrefs(ctx, "IR_");
		String sAdvId		= this.getAdvertisingId();
		String udidStr 		= udid;
		if(udidStr == null || udidStr.length() == 0)
			udidStr = UserDevice.getDeviceUDID(ctx, sAdvId);
		
		action						= Utils.encodeUrl(action.trim());
		boolean isSessionChanged 	= this.updateSession();

		// Build Query
		String dataQuery = "/event?";
		dataQuery += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");
		dataQuery += "&appid=" + appid;	
		dataQuery += "&udid=" + udidStr;
		dataQuery += "&sid=" + this.sid;
		dataQuery += "&action=" + action;
		dataQuery += "&pkg=" + Utils.encodeUrl(packageName != null ? packageName : "");
		dataQuery += "&referrer=" + Utils.encodeUrl(referrer != null ? referrer : "");
		dataQuery += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(ctx));
		dataQuery += "&gen=" + this.getGender();
		dataQuery += "&age=" + this.getAge();
		dataQuery += "&sdk_version=" + Utils.encodeUrl(getSDKVersion());

		if(isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0)
			this.userDeviceURI = UserDevice.getUserDeviceToUri(ctx);

		dataQuery += "&" + this.userDeviceURI;

		if(sAdvId != null && sAdvId.length()>0)
			dataQuery += "&android_ad_id=" + Utils.encodeUrl(sAdvId);

		if(isTestMode())
			dataQuery += "&tsmd=1";

		this.synchronizedOfferQueue(dataQuery);

		if(Utils.isNetworkConnected(ctx))
			this.uploadTrack();

		if(isLoggable())
			Log.v("NSW", "Event: " + dataQuery);
	}

	/**
	 * Sends to the same event path as trackEvent, with the goal name as the action plus an extra
	 * integer goal parameter.
	 */
	public void trackGoal(WeakReference<Context> ctxtRef, String appid, String udid, String goalName, int goal)
	{
		if(ctxtRef == null || ctxtRef.get() == null || appid == null || udid == null || goalName == null)
			return;

		Context ctx	= ctxtRef.get();
		String referrer 	= PrefsManager.readPrefs(ctx, "IR_");
		String packageName  = ctx.getApplicationContext().getPackageName();
		String sAdvId		= this.getAdvertisingId();
		String udidStr 		= udid;
		if(udidStr == null || udidStr.length() == 0)
			udidStr = UserDevice.getDeviceUDID(ctx, sAdvId);
		
		goalName					= Utils.encodeUrl(goalName.trim());
		boolean isSessionChanged 	= this.updateSession();

		// Build Query
		String dataQuery = "/event?";
		dataQuery += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");
		dataQuery += "&appid=" + appid;	
		dataQuery += "&udid=" + udidStr;
		dataQuery += "&sid=" + this.sid;
		dataQuery += "&action=" + goalName;
		dataQuery += "&goal=" + goal;
		dataQuery += "&pkg=" + Utils.encodeUrl(packageName != null ? packageName : "");
		dataQuery += "&referrer=" + Utils.encodeUrl(referrer != null ? referrer : "");
		dataQuery += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(ctx));
		dataQuery += "&gen=" + this.getGender();
		dataQuery += "&age=" + this.getAge();
		dataQuery += "&sdk_version=" + Utils.encodeUrl(getSDKVersion());
		
		if(isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0)
			this.userDeviceURI = UserDevice.getUserDeviceToUri(ctx);
		
		dataQuery += "&" + this.userDeviceURI;

		if(sAdvId != null && sAdvId.length()>0)
			dataQuery += "&android_ad_id=" + Utils.encodeUrl(sAdvId);

		if(isTestMode())
			dataQuery += "&tsmd=1";

		this.synchronizedOfferQueue(dataQuery);

		if(Utils.isNetworkConnected(ctx))
			this.uploadTrack();

		if(isLoggable())
			Log.v("NSW", "Goal Event: " + dataQuery);
	}

	/**
	 * Takes a plain context and an explicit referrer instead of reading the stored one; a null
	 * referrer aborts, while a null package name is sent as an empty value.
	 */
	public void trackInstall(Context ctx, String appid, String udid, String packageName, String referrer)
	{
		if(ctx == null || appid == null || udid == null || referrer == null)
			return;

		referrer  	= Utils.encodeUrl(referrer);
		packageName = packageName == null ? "" : packageName;
		packageName = Utils.encodeUrl(packageName);
		String sAdvId		= this.getAdvertisingId();
		String udidStr 		= udid;
		if(udidStr == null || udidStr.length() == 0)
			udidStr = UserDevice.getDeviceUDID(ctx, sAdvId);
		boolean isSessionChanged = this.updateSession();

		// Build Query
		String dataQuery = "/install?";
		dataQuery += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");	
		dataQuery += "&appid=" + appid;	
		dataQuery += "&udid=" + udidStr;	
		dataQuery += "&sid=" + this.sid;	
		dataQuery += "&pkg=" + packageName;	
		dataQuery += "&referrer=" + referrer;	
		dataQuery += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(ctx));
		dataQuery += "&gen=" + this.getGender();
		dataQuery += "&age=" + this.getAge();
		dataQuery += "&sdk_version=" + Utils.encodeUrl(getSDKVersion());
		
		if(isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0)
			this.userDeviceURI = UserDevice.getUserDeviceToUri(ctx);
		
		dataQuery += "&" + this.userDeviceURI;

		if(sAdvId != null && sAdvId.length()>0)
			dataQuery += "&android_ad_id=" + Utils.encodeUrl(sAdvId);

		if(isTestMode())
			dataQuery += "&tsmd=1";

		this.synchronizedOfferQueue(dataQuery);

		if(Utils.isNetworkConnected(ctx))
			this.uploadTrack();

		if(isLoggable())
			Log.v("NSW", "Install: " + dataQuery);
	}

	/**
	 * Sends one query with retries; a new instance is made for each queued entry, so the retry
	 * count starts fresh per entry.
	 */
	private static class TryUpload
	{
		private static final int DEFAULT_RETRIES = 30;

		private int numberOfTriesLeft;

		public TryUpload()
		{
			this(DEFAULT_RETRIES);
		}

		public TryUpload(int numberOfRetries)
		{
			this.numberOfTriesLeft = numberOfRetries;
		}

		public boolean canTryUpload()
		{
			return (this.numberOfTriesLeft > 0);
		}

		/**
		 * Each pass uses one try and sends a GET with 5-second connect and read timeouts,
		 * returning true only on HTTP 200. Any other status or an exception leads to a 300 ms
		 * pause and another try until tries run out. With the default 30 that is at most 30
		 * requests and 29 pauses, about 8.7 seconds of sleep plus up to 10 seconds of timeouts per
		 * request.
		 */
		public boolean upload(String data)
		{
			if(data == null)
				return false;

			while (true)
			{
				HttpURLConnection conn = null;

				try
				{
					// Decremented before the request, so canTryUpload afterwards reports whether
					// another attempt remains.
					this.numberOfTriesLeft--;

					URL url = new URL("http://tracker.example:8018" + data);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");

					int statusCode = conn.getResponseCode();
					if(statusCode == HttpURLConnection.HTTP_OK)
						return true;

					Log.v("NSW", "HttpURLConnection Error Code : " + statusCode);
					if (!this.canTryUpload())
						return false;
				}
				catch (Exception e)
				{
					Log.v("NSW", "Upload Error : " + e);
					if (!this.canTryUpload())
						return false;
				}
				finally
				{
					if (conn != null)
						conn.disconnect();
				}

				try
				{
					// An interrupt during this pause ends the loop, and the method returns false.
					Thread.sleep(300);
				}
				catch (InterruptedException e) { break; }
			}

			return false;
		}
	}

	/**
	 * Drains the queue on the scheduler thread until peek finds it empty.
	 */
	private static class UploadTrackRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if(queue.isEmpty())
				return;

			NSWTrackManager.isUploading = true;
			while (true)
			{
				// Peeks rather than polls, so the entry stays in the queue while its upload is in
				// progress.
				String data = queue.peek();
				if(data == null)
					break;

				if (new TryUpload().upload(data))
					Log.v("NSW", String.format("Track complete : %s ", data));
				else
					Log.v("NSW", String.format("Track fail : %s ", data));

				// Removes the entry whether or not the upload succeeded, so an entry that used up
				// its retries is not sent again.
				synchronized(queueLock)
				{
					queue.poll();
				}
			}
			// Cleared only after the loop ends, so track calls made during the drain just queue
			// their data.
			NSWTrackManager.isUploading = false;
		}
	}
	
	private void synchronizedOfferQueue(String data)
	{
		synchronized(queueLock)
		{
			queue.offer(data);
		}
	}

	/**
	 * Schedules an immediate run on the single worker; skipped while a drain is in progress,
	 * because that run reaches newly queued entries.
	 */
	private void uploadTrack()
	{
		if(isUploading)
			return;
		scheduler.schedule(new UploadTrackRunnable(), 0, TimeUnit.SECONDS);
	}
}
