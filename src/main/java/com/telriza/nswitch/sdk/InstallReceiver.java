/*
 * Handles the INSTALL_REFERRER broadcast: it saves the decoded referrer and its arrival time,
 * reads an app ID and a forwarding receiver class from the SDK receiver's meta-data or else the
 * application's, and hands the same broadcast to that class. It then needs an advertising ID. If
 * one is already stored it builds the device UDID and calls trackInstall at once; otherwise it
 * runs GetAndroidAdIdCommand and retries from onCommandCompleted while the static counter allows.
 * State gathered in onReceive is kept in instance fields that the callback and
 * completeTrackInstall read later.
 */
package com.telriza.nswitch.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class InstallReceiver extends BroadcastReceiver 
	implements ThreadCommand.OnCommandCompletedListener {

		Context ctxt = null;
		Intent itnt = null;
		NSWTrackManager manager = null;
		String udid = null;
		String pkg = null;
		String referrer = null;
		String appId = null;
		String receiverClassPath = null;
		String receiverName = null;

		int pos = -1;
		/**
		 * Static, shared by every instance in the process and never reset. Starting at 5 and
		 * decremented before each launch, it allows five lookup commands in all.
		 */
		static int tryCommandCount = 5;

		public InstallReceiver() {
			super();	
		}

		@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
					ctxt = context;
					itnt = intent;
					manager = NSWTrackManager.getInstance();
					pkg = context.getPackageName();

					if (intent.hasExtra("referrer")) {
						referrer = intent.getStringExtra("referrer");
					}
					// A missing extra becomes "", so decoding and trimming always get a string.
					if (referrer == null) referrer = "";

					referrer = Utils.decodeUrl(referrer).trim();
					Log.v("NSW", "Install Referrer Received: " + referrer);
					PrefsManager.writePrefs(context, "IR_", referrer);
					// Stored in seconds: 1700000000123 ms is saved as "1700000000".
					PrefsManager.writePrefs(context, "IRT_", String.valueOf(System.currentTimeMillis() / 1000));

					try {
						PackageManager pm = context.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(
								pkg, PackageManager.GET_RECEIVERS|PackageManager.GET_META_DATA);
					
						// With no declared receivers pi.receivers is null. A matching receiver
						// without the key makes toString fail. Both end the scan in the
						// NullPointerException handler.
						for (int i = 0; i < pi.receivers.length; i++) {
							receiverName = pi.receivers[i].name;

							if (receiverName != null &&
								receiverName.indexOf("com.telriza.nswitch.sdk") != -1) {
								// The first matching receiver wins. "app: 42" becomes "42"; a
								// value without ':' is kept as-is, untrimmed.
								if (appId == null) {
									appId = pi.receivers[i].metaData.get("com.telriza.nswitch.sdk.AppId").toString();
									// keep only the part after the first ':'
									if (appId != null && appId.length() > 0) {
										pos = appId.indexOf(":");
										if (pos != -1) {
											appId = appId.substring(pos+1);
											appId = appId.trim();
										}
									}
								}

								if (receiverClassPath == null) {
									receiverClassPath = pi.receivers[i].metaData.get(
										"com.telriza.nswitch.sdk.ForwardInstallReceiver").toString();
								}
							}
							if (appId != null && receiverClassPath != null) break;
						}

					} catch (PackageManager.NameNotFoundException e) {
						Log.e("NSW", "(1)Failed to load meta-data, NameNotFound: " + e.getMessage());
					} catch (NullPointerException e) {
						Log.e("NSW", "(1)Failed to load meta-data, NullPointer: " + e.getMessage());
					} catch (Exception e) {
						Log.e("NSW", "(1)Failed to load meta-data : " + e.getMessage());
					}

					// fall back to the application's meta-data
					if (appId == null || receiverClassPath == null) {
						Bundle bundle = null;
						{
							try {
								ApplicationInfo ai = context.getPackageManager()
									.getApplicationInfo(context.getPackageName(), 
											PackageManager.GET_META_DATA);
								bundle = ai.metaData;

								if (appId == null) {
									appId = bundle.getString("com.telriza.nswitch.sdk.AppId");
									if (appId != null && appId.length() > 0) {
										pos = appId.indexOf(":");
										if (pos != -1) {
											appId = appId.substring(pos+1);
											appId = appId.trim();
										}
									}
								}
								if (receiverClassPath == null) {
									receiverClassPath = bundle.getString(
										"com.telriza.nswitch.sdk.ForwardInstallReceiver");
								}
							} catch (PackageManager.NameNotFoundException e) {
								Log.e("NSW", "(2)Failed to load meta-data, NameNotFound: " + e.getMessage());
							} catch (NullPointerException e) {
								Log.e("NSW", "(2)Failed to load meta-data, NullPointer: " + e.getMessage());
							} catch (Exception e) {
								Log.e("NSW", "(2)Failed to load meta-data : " + e.getMessage());
							}
						}
					}

					// forward the referrer broadcast to the configured receiver
					if (receiverClassPath != null && receiverClassPath.length() > 0) {
						try {
							Class<?> clazz = Class.forName(receiverClassPath);
							BroadcastReceiver rclazz = 
								(BroadcastReceiver)clazz.newInstance();

							rclazz.onReceive(context, intent);
						} catch (ClassNotFoundException cnfe) {
							Log.e("NSW", "Fail to broadcasting, ClassNotFound: " + cnfe.getMessage());
						} catch (IllegalAccessException iae) {
							Log.e("NSW", "Fail to broadcasting, IllegalAccess: " + iae.getMessage());
						} catch (java.lang.InstantiationException ie) {
							Log.e("NSW", "Fail to broadcasting, Instantiation: " + ie.getMessage());
						} catch (Exception e) {
							Log.e("NSW", "Fail to broadcasting : " + e.getMessage());
						}
					}

					// A stored ID, from this or an earlier run, skips the asynchronous lookup.
					String advertId = PrefsManager.readPrefs(context, "GLAdvertisingID");
					if (advertId == null || advertId.length() == 0) {
						if (ctxt != null) setAdvertisingIdCommand();
					} else {

						udid = UserDevice.getDeviceUDID(ctxt, advertId);
						completeTrackInstall();
					}
				}
		}

		public void setAdvertisingIdCommand() {
			// Decremented before launching, so the check in onCommandCompleted counts attempts
			// already made.
			tryCommandCount--;
			GetAndroidAdIdCommand cmd = new GetAndroidAdIdCommand(ctxt);
			cmd.setOnCommandResult(this);
			cmd.execute();
		}

		@Override
		public void onCommandCompleted(ThreadCommand command) {
			// Reads the key the command writes, the same key checked in onReceive.
			String advertId = PrefsManager.readPrefs(ctxt, "GLAdvertisingID");

			if (advertId == null || advertId.length() == 0) {

				if (tryCommandCount > 0) {
					setAdvertisingIdCommand();
				} else {
					// With attempts used up, the install is still tracked, passing the empty or
					// null ID to getDeviceUDID.
					udid = UserDevice.getDeviceUDID(ctxt, advertId);
					completeTrackInstall();
				}
			} else {

				udid = UserDevice.getDeviceUDID(ctxt, advertId);
				completeTrackInstall();
			}
		}

		public void completeTrackInstall() {
			// pkg and referrer are not checked; after onReceive referrer is never null. Each
			// missing value is logged separately.
			if (manager != null && ctxt != null && appId != null && udid != null) {
				manager.trackInstall(ctxt, appId, udid, pkg, referrer);
			} else {
				if (manager == null) Log.v("NSW", 
						"Failed to trackInstall, InvalidManager.");
				if (ctxt == null) Log.v("NSW", 
						"Failed to trackInstall, InvalidContext.");
				if (appId == null) Log.v("NSW", 
						"Failed to trackInstall, NotFoundAppID.");
				if (udid == null) Log.v("NSW", 
						"Failed to trackInstall InvalidUserInfo.");
			}
		}
	}
