/*
 * Keeps a context and app id, restores any saved age, gender and advertising id from preferences,
 * and turns each public track call into a job on one shared scheduler thread. A job runs at once
 * only when both an install record and an advertising id are known, otherwise after one second.
 * When it runs, it re-reads preferences and, if either value is still missing and its retry
 * counter is under the limit, calls the same public method again to reschedule itself. Otherwise
 * it forwards the call to NSWTrackManager with the context reference, app id and udid, and writes
 * the install time if none was stored.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NSWTracker {
	/**
	 * One worker thread is shared by every tracker instance, so all deferred jobs run one at a
	 * time in order of their due time.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	/**
	 * Held weakly so the tracker does not keep the context alive; every later use must cope with
	 * get() returning null.
	 */
	private WeakReference<Context> ctxtRef = null;
	private String appId = null;
	private String udid = null;
	
	private boolean isInstalled = false;
	/**
	 * Retry counters per call kind, indexed 0 for views, 1 for events, 2 for purchases and 4 for
	 * conversions. They count per tracker, not per call, so once a kind reaches its limit, later
	 * calls of that kind stop waiting.
	 */
	private int[] installCheck = new int[5]; 
	private int[] advertisingIdCheck = new int[6];
	
	public NSWTracker(Context context, String Id){
		ctxtRef = new WeakReference<Context>(context);
		appId = Id;
		
		isInstalled = false;
		
		for(int i = 0; i < 5; i++)
			installCheck[i] = 0;

		for(int i = 0; i < 6; i++)
			advertisingIdCheck[i] = 0;
		
		// readPrefs returns "" for a missing key and null only if the lookup threw, so each value
		// needs both checks.
		String installTime = PrefsManager.readPrefs(context, "IRT_");
		if(installTime != null && installTime.length()>0)
			isInstalled = true;
		
		String gender = PrefsManager.readPrefs(context, "Gender");
		if(gender != null && gender.length()>0)
			NSWTrackManager.getInstance().setGender(Integer.parseInt(gender));
		
		String age = PrefsManager.readPrefs(context, "Age");
		if(age != null && age.length() > 0)
			NSWTrackManager.getInstance().setAge(Integer.parseInt(age));
		
		String advertisingId = PrefsManager.readPrefs(context, "GLAdvertisingID");
		// With a stored id the udid can be derived now. Without one a fetch is started, and udid
		// stays null until isInitialized finds the stored id.
		if(advertisingId != null && advertisingId.length() > 0){ 
			NSWTrackManager.getInstance().setAdvertisingId(advertisingId);
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}else{
			setAdvertisingID(context);
		}
	}

	public NSWTrackManager getTrackManager(){
		return NSWTrackManager.getInstance();
	}

	/**
	 * Returns true whenever the context reference and app id were set, even if the context has
	 * since been collected. If the context is gone, readPrefs swallows the failure and returns
	 * null, so udid becomes "" rather than staying null.
	 */
	private boolean isInitialized(){
		boolean bRet = false;
		if(ctxtRef == null || appId == null)
			bRet = false;
		else{
			bRet = true;
			
			//derive udid from the stored advertising id
			String advertisingId = PrefsManager.readPrefs(ctxtRef.get(), "GLAdvertisingID");
			if((udid == null || udid.length() == 0) && advertisingId != null && advertisingId.length() > 0)
				udid = UserDevice.getDeviceUDID(ctxtRef.get(), advertisingId);
			else if(udid == null)
				udid = "";
		}
		
		return bRet;
	}
	
	public void setAge(int age){
		NSWTrackManager.getInstance().setAge(age);
		// The manager is updated even when the context is gone; only the saved copy is skipped.
		if(ctxtRef == null) return;
		Context context = ctxtRef.get();
		if(context == null) return;
		PrefsManager.writePrefs(context, "Age", String.valueOf(age));
	}
	
	public void setGenderMale(){
		NSWTrackManager.getInstance().setGenderMale();
		if(ctxtRef == null) return;
		Context context = ctxtRef.get();
		if(context == null) return;
		PrefsManager.writePrefs(context, "Gender", "1");
	}
	
	public void setGenderFemale(){
		NSWTrackManager.getInstance().setGenderFemale();
		if(ctxtRef == null) return;
		Context context = ctxtRef.get();
		if(context == null) return;
		PrefsManager.writePrefs(context, "Gender", "2");
	}

	private void setAdvertisingID(Context context){
		
		if(context != null){
			
			// No completion listener is registered here; the runnables later learn of an id only
			// by re-reading the GLAdvertisingID preference.
			GetAndroidAdIdCommand cmd = new GetAndroidAdIdCommand(context);
			cmd.execute();
		}
	}
	
	public void setSessionExpirationTime(long time) {
		NSWTrackManager.getInstance().setSessionExpirationTime(time);
	}

	public void initSession() {
		NSWTrackManager.getInstance().initSession();
	}
	
	public void track(){
		if(isInitialized()){
			// The delay is 0 seconds only when both install and advertising id are known;
			// otherwise 1 second, which also paces the retry loop in HandleTrackRunnable.
			scheduler.schedule(new HandleTrackRunnable(this, null, 0), (isInstalled && NSWTrackManager.getInstance().getHasAdvertisingId()) ? 0 : 1, TimeUnit.SECONDS);
		} else{
			if(isLoggable())
				Log.e("NSW", "track start failed.");
		}
	}
	
	public void track(String viewName){
		if(isInitialized()){
			// An empty view name is treated the same as none.
			String view = (viewName == null || viewName.length() <= 0) ? null : viewName;
			scheduler.schedule(new HandleTrackRunnable(this, view, 0), (isInstalled && NSWTrackManager.getInstance().getHasAdvertisingId()) ? 0 : 1, TimeUnit.SECONDS);
		}
		else{
			if(isLoggable())
				Log.e("NSW", "track start failed.");
		}
	}
	
	public void trackPurchaseEvent(String Product, double Price, String Currency){
		if(isInitialized()) {
			scheduler.schedule(new HandleTrackPurchaseRunnable(this, Product, Price, Currency), (isInstalled && NSWTrackManager.getInstance().getHasAdvertisingId()) ? 0 : 1, TimeUnit.SECONDS);
		}
		else{
			if(isLoggable())
				Log.e("NSW", "track purchase event failed.");
		}
	}
	
	public void trackEvent(String Action){
		if(isInitialized()){
			// Kind 1 selects the event counters and the trackEvent branch in HandleTrackRunnable.
			scheduler.schedule(new HandleTrackRunnable(this, Action, 1), (isInstalled && NSWTrackManager.getInstance().getHasAdvertisingId()) ? 0 : 1, TimeUnit.SECONDS);
		}
		else{
			if(isLoggable())
				Log.e("NSW", "track event failed.");
		}
	}

	public void trackConversion(String Name){
		if(isInitialized()){
			// Kind 4 selects the conversion counters and the trackGoal branch.
			scheduler.schedule(new HandleTrackRunnable(this, Name, 4), (isInstalled && NSWTrackManager.getInstance().getHasAdvertisingId()) ? 0 : 1, TimeUnit.SECONDS);
		}
		else{
			if(isLoggable())
				Log.e("NSW", "track conversion failed.");
		}
	}
	
    private boolean isLoggable(){
    	return NSWTrackManager.getInstance().isLoggable();
    }
    
    public void setTestMode(boolean isTestMode){
    	NSWTrackManager.getInstance().setTestMode(isTestMode);
    }
    
	/**
	 * Counts a miss only for indices inside the 5-slot installCheck array, so an out-of-range
	 * index reads without counting.
	 */
	private boolean readInstalled(int nIndex){
		String installTime = PrefsManager.readPrefs(ctxtRef.get(), "IRT_");

		if(installTime != null && installTime.length() > 0)
			return true;
		else{
			if(nIndex >= 0 && nIndex < 5) installCheck[nIndex]++;
			return false;
		}
	}
	
	private void writeInstalled(){
		// Stored as whole seconds since the epoch; any non-empty value counts as installed.
		long curTime = System.currentTimeMillis() / 1000;
		PrefsManager.writePrefs(ctxtRef.get(), "IRT_", String.valueOf(curTime));
	}

	/**
	 * On a hit it also copies the id into the manager, which is what lets getHasAdvertisingId
	 * change for the next run.
	 */
	private boolean readHasAdvertisingId(int nIndex){
		String advertisingId = PrefsManager.readPrefs(ctxtRef.get(), "GLAdvertisingID");
		
		if(advertisingId != null && advertisingId.length() > 0) {
			NSWTrackManager.getInstance().setAdvertisingId(advertisingId);
			
			return true;
		} else{
			if(nIndex >= 0 && nIndex < 6) advertisingIdCheck[nIndex]++;
			
			return false;
		}
	}
	
	private static class HandleTrackRunnable implements Runnable{
		private WeakReference<NSWTracker> ref = null;
		private String name = null;
		private int idx = -1;
		
		public HandleTrackRunnable(NSWTracker tracker, String Name, int Idx){
			ref = new WeakReference<NSWTracker>(tracker);
			name = Name;
			idx = Idx;
		}
		
		@Override
		public void run() {
			NSWTracker tracker = ref.get();
			if(tracker != null){
				// Only kinds 0 to 4 are handled; other values end the job without tracking.
				if(idx < 0 || idx >= 5) return;
				
				// Up to 30 install misses per kind. Each retry goes through track, trackEvent or
				// trackConversion, which waits one second while not installed, so the wait is
				// about 30 seconds.
				if(tracker.isInstalled == false && tracker.installCheck[idx] < 30){
					Log.d("NSW", "Referrer is null");
					
					// Even if the record is found, the call is rescheduled rather than sent, so
					// the advertising id check below still runs next time.
					tracker.isInstalled = tracker.readInstalled(idx);

					switch(idx){
					case 0: tracker.track(name); break;
					case 1: tracker.trackEvent(name); break;
					case 4: tracker.trackConversion(name); break;
					}
				} 
				else if(NSWTrackManager.getInstance().getHasAdvertisingId() == false && tracker.advertisingIdCheck[idx] < 10){
					tracker.readHasAdvertisingId(idx);
					Log.d("NSW", "Google Advertising ID is null");
					switch(idx){
					case 0: tracker.track(name); break;
					case 1: tracker.trackEvent(name); break;
					case 4: tracker.trackConversion(name); break;
					}
				} else{
					
					switch(idx){
					// The udid is the value cached when the job was queued; isInitialized may have
					// left it "".
					case 0: NSWTrackManager.getInstance().track(tracker.ctxtRef, tracker.appId, tracker.udid, name); break;
					case 1: NSWTrackManager.getInstance().trackEvent(tracker.ctxtRef, tracker.appId, tracker.udid, name); break;
					case 4: NSWTrackManager.getInstance().trackGoal(tracker.ctxtRef, tracker.appId, tracker.udid, name, 2); break;
					}
					
					// After 30 misses no record exists, so the first send writes the current time
					// and later jobs skip the install wait.
					if(tracker.isInstalled == false){
						tracker.writeInstalled();
						tracker.isInstalled = true;
					}
				}
			}
		}
	}
	
	private static class HandleTrackPurchaseRunnable implements Runnable{
		private WeakReference<NSWTracker> ref = null;
		private String name = null;
		private String currency = null;
		private double price = 0.0;
		
		public HandleTrackPurchaseRunnable(NSWTracker tracker, String Product, double Price, String Currency){
			
			ref = new WeakReference<NSWTracker>(tracker);
			name = Product;
			currency = Currency;
			price = Price;
		}

		@Override
		public void run() {
			NSWTracker tracker = ref.get();
			if(tracker != null){
				
				// Purchases use slot 2 of both counter arrays and follow the same
				// install-then-advertising-id retry order as HandleTrackRunnable.
				if(tracker.isInstalled == false && tracker.installCheck[2] < 30){
					tracker.isInstalled = tracker.readInstalled(2);
					
					tracker.trackPurchaseEvent(name, price, currency);
				} else if(NSWTrackManager.getInstance().getHasAdvertisingId() == false && tracker.advertisingIdCheck[2] < 10){
					tracker.readHasAdvertisingId(2);
					Log.d("NSW", "Google Advertising ID is null");
					
					tracker.trackPurchaseEvent(name, price, currency);
				} else {
					
					NSWTrackManager.getInstance().trackPurchaseEvent(tracker.ctxtRef, tracker.appId, tracker.udid, name, price, currency);
					
					if(tracker.isInstalled == false){
						tracker.writeInstalled();
						tracker.isInstalled = true;
					}
				}
			}
		}
		
	}
}
