/*
 * Runs the Unity game and connects it to MRGS services, store billing, local and remote pushes,
 * Facebook, VKontakte and Odnoklassniki, Google Play Games and IronSource rewarded video. Unity
 * calls the public methods with plain strings. Most of them move to the UI thread and answer later
 * by message name through unitySendMessage, which queues every message until
 * setUnityCallbackClassName names the receiver. onCreate checks the OBB files, starts MRGS, shows
 * the splash, creates the Google helper and save object only for the "google" billing, and starts
 * IronSource. Google sign-in state lives in mAccountName and mFirstRun, and requests made before
 * sign-in are queued and replayed in onSignInSucceeded.
 */
package com.my.evolution;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.WebDialog;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.my.mcsocial.MCSAuthInfo;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSInvite;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSOdnoklassniki;
import com.my.mcsocial.MCSPost;
import com.my.mcsocial.MCSUser;
import com.my.mcsocial.MCSVKontakte;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;
import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import global.utility.AppUtility;
import global.utility.ZipFileContentProvider;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mail.mrgservice.MRGS;
import ru.mail.mrgservice.MRGSAdvertising;
import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSBillingDelegate;
import ru.mail.mrgservice.MRGSDevice;
import ru.mail.mrgservice.MRGSJson;
import ru.mail.mrgservice.MRGSList;
import ru.mail.mrgservice.MRGSLocalPushService;
import ru.mail.mrgservice.MRGSLog;
import ru.mail.mrgservice.MRGSMap;
import ru.mail.mrgservice.MRGSMetrics;
import ru.mail.mrgservice.MRGSMyComSupport;
import ru.mail.mrgservice.MRGSMyComSupportDialog;
import ru.mail.mrgservice.MRGSPromoCodes;
import ru.mail.mrgservice.MRGSPurchaseItem;
import ru.mail.mrgservice.MRGSPushNotification;
import ru.mail.mrgservice.MRGSPushNotificationHandler;
import ru.mail.mrgservice.MRGSRate;
import ru.mail.mrgservice.MRGSSamsungBilling;
import ru.mail.mrgservice.MRGSServerData;
import ru.mail.mrgservice.MRGSUsers;
import ru.mail.mrgservice.MRGService;
import ru.mail.mrgservice.advertising.MRGSAdvert;
import ru.mail.mrgservice.gc.MRGSGameCenter;

/**
 * Implements the MRGS server-data, billing, push, promo-code, showcase and fullscreen-ad delegates
 * and the Google Play Games sign-in listener, so each SDK calls back into this one activity
 * instance.
 */
public class MainActivity extends
		UnityPlayerActivity implements
		MRGSServerData.MRGSServerDataDelegate,
		MRGSBillingDelegate,
		MRGSPushNotificationHandler.MRGSPushNotificationExDelegate,
		MRGSPromoCodes.MRGSPromoCodesDelegate,
		GameHelper.GameHelperListener,  // Googe Play Game
		MRGSGameCenter.MRGSGameCenterNewContentDelegate,  // MRGS GameCenter showcase,
		MRGSAdvert.LoadDelegate

{
	static final String TAG="EvolutionMainActivity";

	/**
	 * Passed to IronSource.init in onCreate; only the rewarded-video unit is started with it.
	 */
	private static final String SUPERSONIC_APP_KEY = "YOUR_IRONSOURCE_APP_KEY";

	/**
	 * Sent to Unity as "gplus=<code>" in IOSCallSocialAuthorizationStatusChanged, built with
	 * String.format("%s=%d"), and returned by getGplusAuthorizationStatus; these two are the only
	 * codes used.
	 */
	public static int	SOCIAL_SIGNIN_STATUS_NOT_CONNECTED = 0;
	public static int	SOCIAL_SIGNIN_STATUS_CONNECTED = 2;
	/**
	 * Static so it can be read without an instance: set in onCreate before MRGS starts and cleared
	 * in onDestroy.
	 */
	private static boolean mRunning;
	public static  boolean isRunning() {
		return mRunning;
	}

	/**
	 * One Unity message held back while no receiver name is known; sendPendingCallbacks replays
	 * these in arrival order.
	 */
	class CallbackData
	{
		public String MethodName;
		public String Data;

		public CallbackData(String methodName, String data) {
			MethodName = methodName;
			Data = data;
		}
	}

	// Обертка для вызова метода с требованием авторизации в игровом сервисе
	abstract class LoggedInCallback {
		public abstract void onCompleted(boolean success);
	}

	/**
	 * Messages waiting for setUnityCallbackClassName. The list is also the lock that guards
	 * mUnityCallbackClassName, so checking the name and queueing happen as one step.
	 */
	private ArrayList<CallbackData>
			mPendingCallbacks = new ArrayList<>();

	/**
	 * Name of the Unity object that receives messages. It is null until Unity calls
	 * setUnityCallbackClassName, which switches unitySendMessage from queueing to sending.
	 */
	private String mUnityCallbackClassName;

	private Dialog							mSplashDialog;
	private PowerManager.WakeLock 			mSplashWakeLock;
	private VideoDialog					   mVideoDialog;
	private PowerManager.WakeLock 			mVideoWakeLock;
    /**
     * Lets onResume push a focus change to the Unity player on the first resume of this instance
     * only.
     */
    private boolean                         mStartupHackDone = false;
	/**
	 * Holds the bundle given to onCreate, assigned only after super.onCreate has run.
	 */
	private Bundle							mSavedInstanceState = null;
	/**
	 * Read from the launching intent. When true, checkObbFiles checks nothing and the flag is
	 * passed on to VideoDialog.
	 */
	private boolean                         mUseSingleApk = false;

	private final Charset Utf8Charset = Charset.forName("UTF-8");

	public String getMainObbPath() {
		return AppUtility.getMainObbPath(this);
	}

	public String getPatchObbPath() {
		return AppUtility.getPatchObbPath(this);
	}

	/* Ad-man */
	private boolean admanFullscreenRequested;
	/**
	 * The fullscreen ad is shown only when both this flag and admanFullscreenRequested are set;
	 * see admanFullscreenTryShow.
	 */
	private boolean admanFullscreenLoaded;

	/**
	 * Created in onCreate. isVideoAdAvailable and showVideoAd read it without a null check, so
	 * they rely on onCreate having run.
	 */
	private SupersonicRewardedVideoListener mRewardVideoListener;

	/* My.com */
	private MyComStorage					mMyComStorage;
	/**
	 * Set by checkObbFiles from whether the patch OBB exists; playVideo skips every video while it
	 * is false.
	 */
	private boolean							mPatchExists = false;

	public String getUDID() {
		return MRGSDevice.instance().getOpenUDIDOld();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Same MRGS clock that showLocalPush adds its delay in seconds to.
	 */
	public int getServerTime() {
		return MRGS.timeUnix();
	}

	public void registerCloud() {
		Log.i(TAG, "registerCloud");
	}

	public String getAccountName() {
		try {
                        Log.d(TAG, "getAccount name returns " + mAccountName);
			return mAccountName;
		} catch (Throwable e) {
			Log.e(TAG, "getAccountName exception", e);
			return "";
		}
	}

	public MyComStorage getStorage() {
		return mMyComStorage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		// the field is still null here, so no saved state is handed to the super class
		super.onCreate(mSavedInstanceState);

		// Force landscape mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		Log.i(TAG, "setRequestOrientation");

		mSavedInstanceState = savedInstanceState;
		Log.i(TAG, "onCreate, android.os.Build.MANUFACTURER: "
				+ android.os.Build.MANUFACTURER);
		Log.i(TAG, "onCreate, android.os.Build.MODEL: " + android.os.Build.MODEL);
		Log.i(TAG, "onCreate, android.os.Build.SDK_INT: " + android.os.Build.VERSION.SDK_INT);

		Bundle extras = getIntent().getExtras();
		// Expects the launching intent to carry extras; getBoolean gives false when the
		// useSingleApk key is absent.
		mUseSingleApk = extras.getBoolean("useSingleApk");

		// Setup package name for ZipFileContentProvider
		ZipFileContentProvider.packageName = getPackageName();

		Log.i(TAG, "onCreate, mUseSingleApk: " + mUseSingleApk);

		// check that obb files are downloaded.
		checkObbFiles();

		// onCreate keeps going after checkObbFiles even when it called finish(), so the setup
		// below still runs on a closing activity; onDestroy later dismisses the splash and
		// unregisters the receiver.
		mRunning = true;

		// MRGS is started before the support listener, the metric and the MRGService calls below,
		// which all go through it.
		initMRGS();

		MCSLifecycle.onCreate(this);
		MRGSMyComSupport.setTicketListener(new SupportTicketListener());

		addMetric(362, 1, 0, 1);

		// A non-null saver means this instance replaces one torn down by a configuration change,
		// and the splash comes back only if the old instance still had it up. A cold start always
		// shows it.
		MyStateSaver myStateSaver = (MyStateSaver)getLastNonConfigurationInstance();
		if (myStateSaver != null) {
			if (myStateSaver.showSplashScreen) {
				showSplashScreen();
			}
		} else {
			showSplashScreen();
		}
	
		// Create my.com storage class during the app initialization,
		// this will trigger token refresh, that takes time
		mMyComStorage = new MyComStorage();

		// Create Google Play game helper

		if (MRGSBilling.getBillingName().equals("google")) {
			// The Google helper and save object are built only for the "google" billing, so for
			// any other billing mHelper and mGoogleSaver stay null and the Google methods below
			// return early.
			mHelper = createGameHelper();
			mHelper.setup(this);

			// create OP saver
			mGoogleSaver = new GoogleGameSaver(UnityPlayer.currentActivity, mHelper);
			mGoogleSaver.createRequestsStub();
		}

		// Listen phone calls
		registerReceiver(mCallInfoReceiver, new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		//check if there is ironSource integration issue
		IntegrationHelper.validateIntegration(this);

		// IronSource results become three Unity messages: an ad that ended with success grants the
		// prize, any other ending grants none, and an error carries its description.
		mRewardVideoListener = new SupersonicRewardedVideoListener(new SupersonicRewardedVideoListener.Callback() {
			@Override
			public void onVideoAdEnded(boolean success) {
				if (success) {
					unitySendMessage("IOSCallVideoAdGivePrize", "");
				} else {
					unitySendMessage("IOSCallVideoAdNoPrize", "");
				}
			}

			@Override
			public void onVideoAdError(int errorCode, String errorDescription) {
				unitySendMessage("IOSCallVideoAdError", errorDescription);
			}
		});

		//set the IronSource Rewarded Video listener
		IronSource.setRewardedVideoListener(mRewardVideoListener);

		//init the IronSource SDK with your appkey
		IronSource.init(this, SUPERSONIC_APP_KEY, IronSource.AD_UNIT.REWARDED_VIDEO);

		// Starts loading fullscreen content, and onAdvertisingLoaded or onAdvertisingLoadingError
		// report back here. If MRGService is not initialised, no fullscreen ad loads for this
		// instance.
		try {
			MRGService.instance().getMRGSAdvertising().setLoadDelegate(this);
			MRGService.instance().getMRGSAdvertising().loadContent();
		} catch (MRGService.MRGServiceNotInitializedException e) {
			Log.e(TAG, "MRGS not initialized yet.");
		}

		// Enable HockeyApp metrics
		MetricsManager.register(this, getApplication());
	}

	/**
	 * Built on UnityPlayer.currentActivity with connect-on-start on, so mHelper.onStart attempts
	 * sign-in on each start and reports through onSignInSucceeded or onSignInFailed.
	 */
	private GameHelper createGameHelper() {
		GameHelper helper = new GameHelper(UnityPlayer.currentActivity, 11);
		helper.enableDebugLog(true);
		helper.setConnectOnStart(true);
		return helper;
	}

	/**
	 * When the main OBB path is unavailable or the file is missing, the activity is closed. A
	 * missing patch only clears mPatchExists, so the game still runs without videos. In single-APK
	 * mode nothing is checked and mPatchExists keeps its false default.
	 */
	private void checkObbFiles() {
		if (!mUseSingleApk) {

			String mainPath = AppUtility.getMainObbPath(this);

			if (mainPath == null) {
				Log.e(TAG, "onCreate: external storage is not available.");
				finish();
				return;
			}

			Log.i(TAG, "mainPath: " + mainPath);

			File mainFile = new File(mainPath);
			boolean mainExists = mainFile.exists();

			if (!mainExists) {
				Log.e(TAG, "onCreate: external obb is not downloaded yet.");
				finish();
				return;
			}

			// Проверяем наличие патча
			// Если патча нет, но есть основной файл, то все равно
			// запускаем игру, признавая, что видео в ней не будет.

			String patchPath = AppUtility.getPatchObbPath(this);
			if (patchPath == null) {
				mPatchExists = false;
				Log.w(TAG, "onCreate: external storage is not available.");
			} else {
				File patch = new File(patchPath);
				mPatchExists = patch.exists();
				Log.d(TAG, "patchPath: " + patchPath);
				Log.d(TAG, "patchExists: " + mPatchExists);
			}
		}
	}

	/**
	 * Sticky immersive full screen from API 19 on; older devices keep their system bars. It is
	 * applied again on start, on focus gain and on configuration change, because the system can
	 * bring the bars back.
	 */
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Set the IMMERSIVE_STICKY flag.
			// Set the content to appear under the system bars so that the
			// content doesn't resize when the system bars hide and show.
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Samsung billing is stopped whatever billing is in use, and the phone-state receiver
		// registered in onCreate is unregistered to match.
		MRGSSamsungBilling.instance().stop();    // release billing manager for samsung store
		mRunning = false;

		unregisterReceiver(mCallInfoReceiver);   // stop listening phone calls

		// A splash or video still up (an instance finished at start keeps its splash) gives back
		// its window and full wake lock.
		removeSplashScreen();
		removeVideoScreen();
	}

	@Override
	protected void onPause( ) {
		Log.i(TAG, "onPause");
		super.onPause();
                
		// Video playback pauses with the activity and resumes in onResume. IronSource and Facebook
		// app-event tracking are paused and resumed in step.
		if (mVideoDialog != null) {
			mVideoDialog.pauseVideoPlayback();
		}

		IronSource.onPause(this);
		AppEventsLogger.deactivateApp(getApplication());
    }
    
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

        // On the first resume only, the Unity player is told its window has focus without waiting
        // for a real focus event.
        if (!mStartupHackDone) {
            mUnityPlayer.windowFocusChanged(true);
            mStartupHackDone = true;
        }
        if (mVideoDialog != null) {
			mVideoDialog.resumeVideoPlayback();
		}

		IronSource.onResume(this);
		AppEventsLogger.activateApp(getApplication());

		// для HockeyApp
		CrashManager.register(this);
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();

		if (mHelper != null) {
			mHelper.onStart(this);
		}

		// Each start asks Unity to reload the save named commyevolutionsavegame. If Unity has not
		// registered its receiver yet, the message waits in the queue.
		unitySendMessage("IOSCallDataInIcloudUpdated", "commyevolutionsavegame");
		hideSystemUI();

		// публикуем событие о том что приложение активировано
		facebookAppActivate();

		// report the screen to Google Analytics
		MRGService.instance().sendGAScreen(MainActivity.class.getName());
		MRGService.instance().onStart(this);
		MCSLifecycle.onStart(this);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		// The social and MRGS lifecycles stop before super.onStop, the reverse of their order in
		// onStart.
		MCSLifecycle.onStop(this);
		MRGService.instance().onStop(this);
		super.onStop();

		// событие публикуем только после завершения работы
		AppEventsLogger.onContextStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The social library sees every result first. The Google helper then gets it, and after
		// that either the branch below or the save object.
		MCSLifecycle.onActivityResult(this,
				requestCode,
				resultCode,
				data);
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode);

		if (mHelper != null) {
			mHelper.onActivityResult(requestCode, resultCode, data);
		}

		// REQUEST_CONNECTED_OP marks the achievements and leaderboard screens opened by
		// doShowAchievements and doShowLeaderboard. Any other request code goes to the save
		// object.
		if (requestCode == REQUEST_CONNECTED_OP) {
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "OP: RESULT_OK");
			} else if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "OP: RESULT_CANCELED");
			} else if (resultCode ==
					GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				// The games screen asked for a reconnect: the helper records a cancelled sign-in
				// and onChangeUser compares the current account, restarting Unity to the start
				// menu if it differs.
				Log.d(TAG, "OP: Resolution was RECONNECT_REQUIRED, so" +
						" reconnecting.");
				if (mHelper != null) {
					mHelper.setSignInCancelled();
				}
				onChangeUser();
			}
		} else {
			if (mGoogleSaver != null) {
				mGoogleSaver.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Last known window focus; onConfigurationChanged hides the bars again only while focused.
	 */
	private boolean mHasFocus = true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUI();
		}
		mHasFocus = hasFocus;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mHasFocus) {
			hideSystemUI();
		}
	}

	// Set up a placeholder event to handle the 'back' button
	@Override
	public void onBackPressed() {
		// finish() is called after the default handling as well, so back always closes the
		// activity.
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		// Resources are found by name at run time through AppUtility instead of through generated
		// R constants.
		int id = AppUtility.getResourceIdentifier(this, "main_menu" /* name */,
				"menu" /* defType */);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(id /* menu file id */, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected " + item.getItemId());
		// Only the item whose id resource is named "exit" is handled here; it closes the activity.
		int id = AppUtility.getResourceIdentifier(this, "exit" /* name */, "id" /*defType */ );
		if (item.getItemId() == id) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Workaround for bug 19917.
		if ( outState != null ) {
			Log.e(TAG, "onSaveInstanceState");
			// A fixed entry keeps the saved bundle from ever being empty when the system asks for
			// it.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
		super.onSaveInstanceState(outState);
	}

	/////////////////////////////////////////////////////////////////////////////
	// MRGS integration.

	private String mAccountName = "";
	/**
	 * mAccountName is the Google account last seen by onChangeUser. mFirstRun lets the first
	 * comparison after launch accept any account without restarting the game.
	 */
	private boolean								mFirstRun = true;

	/**
	 * Last signed-in Google account name from private preferences, or "" when none has been saved.
	 */
	String loadLastUser() {
		SharedPreferences sp =
				getSharedPreferences(EVOLUTION_SHARED_PREFS, Context.MODE_PRIVATE);
		String lastUserAccount = sp.getString(KEY_LAST_USERNAME, "");

		Log.d(TAG, "Load last user, account " + lastUserAccount );
		return lastUserAccount;
	}

	/**
	 * commit() writes at once, so the name is stored before sign-in handling goes on;
	 * saveLastUser("") forgets the account.
	 */
	void saveLastUser(String lastAccount) {
		SharedPreferences sp =
				getSharedPreferences(EVOLUTION_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_LAST_USERNAME, lastAccount);
		editor.commit();

		Log.d(TAG, "Save last user, account " + lastAccount);
	}

	// сюда приходим при смене пользователя
	// вернет true, если у тек. и нового пользователя ID совпадают(пользователь не сменил аккаунт)
	private boolean onChangeUser() {
		// If the account lookup throws, account stays "" and counts as signed out. Example:
		// mAccountName "A", mFirstRun false, new account "B": the pending screens are dropped,
		// Unity goes back to the start menu and false is returned. With mFirstRun true the same
		// call only records "B" and returns true.
		String account = "";

		try {
			account = Plus.AccountApi.getAccountName(mHelper.getApiClient());
		} catch (Throwable e) {

		}
		Log.d(TAG, "onChangeUser from '" + mAccountName + "' to '" + account + "'");

		boolean result = true;
		// произошла смена аккаунта
		if (!account.equals(mAccountName) && !mFirstRun) {
			result = false;

			// Сбрасываем все что было отложено со старым аккаунтом
			mPendingShowAchievements = false;
			mPendingShowLeaderboard = false;

			mAccountName = account;
			// Runs on the UI thread and reads mAccountName when it runs, so the not-connected
			// status goes out only if the new account is still "" at that point.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "UnityQuit Unity before start new activity");
					unitySendMessage("IOSCallGotoStartMenu", "restart");
					Log.d(TAG, "UnityQuit Unity after start new activity");

					if (mAccountName.equals("")) {
						// Not connected to google now
						unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
								String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_NOT_CONNECTED));
					}
				}
			});
		}
		// Also reached when nothing changed, so mAccountName always ends up equal to the latest
		// lookup.
		mAccountName = account;
		mFirstRun = false;
		return result;
	}

	/**
	 * Only valid when mGoogleSaver exists, which onCreate creates for the "google" billing only.
	 */
	public UnityRequestsStub getRequestsStub() {
		return mGoogleSaver.getRequestsStub();
	}

	@Override
	public void onSignInFailed(boolean clearLastUser) {
		// Restoring mAccountName from preferences means a later sign-in with the same account
		// counts as unchanged in onChangeUser rather than restarting the game. With clearLastUser
		// set, the record is wiped first, so the next account is compared against "".
		Log.d(TAG, "onSignInFailed");
		if (clearLastUser) {
			saveLastUser("");
		}
		mAccountName = loadLastUser();
		mFirstRun = false;

		unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
				String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_NOT_CONNECTED));
	}

	@Override
	public void onSignInSucceeded() {


		try {
			// The account is saved before onChangeUser compares it. Only an unchanged account, or
			// the first check after launch, rebuilds the save wrapper and replays queued
			// achievement operations and screens; a changed account has already sent Unity to the
			// start menu. The connected status and the storage link are sent in both cases.
			String account = Plus.AccountApi.getAccountName(mHelper.getApiClient());
			Log.d(TAG, "onSignInSucceeded accountName is '" + account + "'");
			saveLastUser(account);

			if (onChangeUser()) {  // не было смены аккаунта/пользователя

				// обновляем состояние объекта сохранений
				mGoogleSaver.createGoogleApiWrapper(new DriveChangeCallback() {
					@Override
					public void onFileChanged(String filename) {
						unitySendMessage("IOSCallDataInIcloudUpdated", filename);
					}
				});

				doPendingAchOperations();
				doPendingLeaderboardOperations();

				unitySendMessage("IOSCallDataInIcloudUpdated", "commyevolutionsavegame");
			}
			unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
					String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_CONNECTED));

			// connect stub to self storage
			mMyComStorage.linkSocial("GooglePlus", new MyComStorage.LinkCallback() {
				@Override
				public void onError(String network, String description, int code) {
					// nothing
				}

				@Override
				public void onLink(String network) {
					// nothing
				}
			});
		} catch (Throwable e) {
			// Any exception above is treated as a failed sign-in: the helper disconnects and Unity
			// gets the not-connected status. clearLastUser is false here, so the saved account
			// name is kept.
			Log.d(TAG, "onSignInSucceeded exception");
			Log.d(TAG, e.toString());
			e.printStackTrace();

			mAccountName = "";
			mHelper.disconnect();

			onSignInFailed(false);
		}
	}

	public void openShowCase() {
		MRGService.instance().getGameCenter().open(this);
	}

	public void addMetric(int metric, int first, int second, int third) {
		MRGSMetrics.addMetric(metric, first, second, third);
	}

	// Register or authorization user with id in MRGS engine
	public void registerOrLoginUserWithId(final String userId) {
		// Moves to the UI thread; an empty or null id is ignored there.
		Log.i(TAG, "registerOrLoginUserWithId, userId: " + userId);
		runOnUiThread(new Runnable() {
			public void run() {
				doRegisterOrLoginUserWithId(userId);
			}
		});
	}

	private void doRegisterOrLoginUserWithId(String userId) {
		Log.i(TAG, "doRegisterOrLoginUserWithId, userId: " + userId);
		// A stored user counts as registered only when MRGS holds exactly one user and its id
		// equals userId. Example: stored users X and Y with userId X are still treated as
		// unregistered, so both are removed and X is registered anew. Registration must return the
		// same id, or nothing is authorised.
		if (TextUtils.isEmpty(userId)) {
			return;
		}

		// Шаг 1
		// Проверяем, зарегистрирован ли пользователь
		boolean isRegister = false;
		// пытаемся узнать ID текущего пользователя
		MRGSList users = MRGSUsers.instance().getAllUsers();
		if (users != null) {
			// This loop only logs the stored ids; the decision is made below.
			for (int i = 0; i < users.size(); ++i) {
				String foundId = ((MRGSMap) users.get(i)).objectForKey("userId").toString();
				Log.i(TAG, "doRegisterOrLoginUserWithId: user " + i + ": " + foundId);
			}
		}

		if (users != null) {
			if (users.size() == 1) {
				String curId = ((MRGSMap) users.get(0)).objectForKey("userId").toString();
				if (curId.equals(userId)) {
					isRegister = true;
				}
			}
		}

		// uid signed != uid in id engine
		if (!isRegister) {
			Log.i(TAG, "doRegisterOrLoginUserWithId: not registered yet");
			// не зарегистрирован, сначала удаляем всех, затем регистрируемся
			MRGSUsers.instance().removeAllUser();
			String registrationResult = MRGSUsers.instance().registerNewUser(userId);
			if (registrationResult == null || !userId.equals(registrationResult)) {
				Log.e(TAG, "doRegisterOrLoginUserWithId, registerNewUser failed");
				return;
			}

		}

		// Шаг 2
		// Авторизуемся
		if (!MRGSUsers.instance().authorizationUserWithId(userId)) {
			Log.e(TAG, "doRegisterOrLoginUserWithId, authorizationUserWithId failed");
			return;
		}

		// текущий пользователь (для совместимости)
		String userIdString = MRGSUsers.instance().getCurrentUserId();
		// Read back only for the log line.
		Log.i(TAG, "doRegisterOrLoginUserWithId, current user: " + (userIdString == null ? "(null)" : userIdString));

	}

	private void unitySendMessage(String methodName, String data) {
		Log.d(TAG, "Unity Send Message " + methodName);

		// Until Unity supplies a callback object name, every message is queued in arrival order.
		// Nothing is dropped, and nothing reaches Unity before that point. SDK callbacks come on
		// other threads, so the queue and the name are used under the queue's lock.
		synchronized (mPendingCallbacks) {
			if (mUnityCallbackClassName == null) {
				mPendingCallbacks.add(new CallbackData(methodName, data));
			} else {
				doUnitySendMessage(methodName, data);
			}
		}
	}

	/**
	 * Callers hold the mPendingCallbacks lock and have already set mUnityCallbackClassName.
	 */
	private void doUnitySendMessage(String methodName, String data) {
		Log.d(TAG, "doUnitySendMessage: " + methodName);
		UnityPlayer.UnitySendMessage(mUnityCallbackClassName, methodName, data);
	}

	/**
	 * The queue is cleared only after every entry is sent; callers hold its lock, so no message
	 * is added during the loop.
	 */
	private void sendPendingCallbacks() {
		for (CallbackData callData : mPendingCallbacks) {
			doUnitySendMessage(callData.MethodName, callData.Data);
		}
		mPendingCallbacks.clear();
	}

    public void setUnityCallbackClassName(String className) {
	// The name is set and the queue flushed under one lock, so a message that arrives meanwhile
	// waits and then goes out after the queued ones, keeping arrival order.
	synchronized (mPendingCallbacks) {
	    mUnityCallbackClassName = className;
	    sendPendingCallbacks();
	}
    }

	private void removeSplashScreen() {
		// Parts that are not shown are skipped; each field is cleared after dismiss or release, so
		// a second call does nothing.
		Log.i(TAG, "removeSplashScreen");

		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}

		if (mSplashWakeLock != null) {
			mSplashWakeLock.release();
			mSplashWakeLock = null;
		}
	}

	private void showSplashScreen() {
		// Each part is made only while its field is null, so repeated calls keep one dialog and
		// one wake lock. The dialog cannot be cancelled and stays until removeSplashScreen.
		Log.i(TAG, "showSplashScreen");
		if (mSplashWakeLock == null) {
			mSplashWakeLock = AppUtility.newFullWakeLock(this,  "MainActivity.showSplashScreen.WakeLock");
			mSplashWakeLock.acquire();
		}

		if (mSplashDialog == null) {
			int splashScreenStyle = AppUtility
					.getResourceIdentifier(this, "SplashScreen", "style");
			int splashScreenLayout = AppUtility.getResourceIdentifier(this,
					"splashscreen",  "layout");
			Log.i(TAG, "styleResourceId: " + splashScreenStyle);
			Log.i(TAG, "layoutResourceId: " + splashScreenLayout);

			mSplashDialog = new Dialog(this, splashScreenStyle);
			mSplashDialog.setContentView(splashScreenLayout);
			mSplashDialog.setCancelable(false);
			mSplashDialog.show();
		}
	}

	public void onPresentationInitialized() {
		// The splash goes 500 ms after Unity reports its presentation ready. The Handler is
		// created inside the UI-thread runnable, so the delayed removal also runs on the UI
		// thread.
		Log.i(TAG, "onPresentationInitialized");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						removeSplashScreen();
					}
				}, 500);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance () {
		// The old instance removes its splash and records that it was up, so the next onCreate
		// shows a fresh one.
		MyStateSaver myStateSaver = new MyStateSaver();
		if (mSplashDialog != null) {
			myStateSaver.showSplashScreen = true;
			removeSplashScreen();
		}
		return myStateSaver;
	}

	public void playVideo(String videoFileName) {
		// Перед воспроизведением видео форсируем подметание мусора
		// для максимального свободного места
		if (!mPatchExists) {
			notifyVideoFinished();
		} else {
			AppUtility.gc();
			// The rotation is read on the calling thread and given to the dialog so the video
			// matches the current display orientation.
			showVideoScreen(videoFileName, getScreenRotation());
		}
	}

	private int getScreenRotation() {
		return ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
	}

	private class VideoCompletion implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer player) {
			// The dialog and wake lock are released before Unity hears that playback ended.
			removeVideoScreen();
			notifyVideoFinished();
		}
	}

	private void removeVideoScreen() {
		Log.i(TAG, "removeVideoScreen");

		if (mVideoDialog != null) {
			mVideoDialog.dismiss();
			mVideoDialog = null;
		}

		if (mVideoWakeLock != null) {
			mVideoWakeLock.release();
			mVideoWakeLock = null;
		}
	}

	private void notifyVideoFinished() {
		unitySendMessage("IOSCallPlayMovieFinished", "");
	}

	private void showVideoScreen( final String videoFileName, final int rotation) {
		Log.i(TAG, "showVideoScreen");
		final Activity activity = this;
		// Runs on the UI thread. While a video dialog is up, a further request starts no second
		// video and takes no second wake lock.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mVideoWakeLock == null) {
					mVideoWakeLock = AppUtility.newFullWakeLock(activity, "MainActivity.showVideoScreen.WakeLock");
					mVideoWakeLock.acquire();
				}

				if (mVideoDialog == null) {
					mVideoDialog = new VideoDialog(
							activity, new VideoCompletion(), mUseSingleApk, videoFileName, null, rotation);
					mVideoDialog.setCancelable(true);
					mVideoDialog.show();
				}
			}
		});
	}

	/*  SOCIAL STUFF */

	private HashMap<String, MCSUser> mSocialUser = new HashMap<String, MCSUser>();

	/**
	 * Maps Unity's network names to MCSocial singletons. Names match exactly and case-sensitively:
	 * "Facebook", "Vkontakte" and "OK". Anything else is logged and gives null, which most callers
	 * report as "Invalid network".
	 */
	private MCSocial resolveSocialByName(String net) {
		MCSocial social = null;
		if (net.equals("Facebook"))
			social = MCSFacebook.instance();
		else if (net.equals("Vkontakte"))
			social = MCSVKontakte.instance();
		else if (net.equals("OK"))
			social = MCSOdnoklassniki.instance();
		else
			Log.e(TAG, "resolveSocialByName, invalid network: " + net);
		return social;
	}

	private boolean isSocialAuthorized(MCSocial social) {
		// A null network counts as not authorised, so getSocialAuthorizationStatus with an unknown
		// name answers "false" rather than an error.
		if (null == social) {
			Log.d(TAG, "isSocialAuthorized MCSocial ");
			return false;
		}

		Log.d(TAG, "isSocialAuthorized " + social.socialId());
		return social.isLoggedIn();
	}

	/**
	 * Keeps Unity's network name because the SDK callback passes only the MCSocial object.
	 */
	private class LoginCallback implements MCSocial.LoginCallback {
		private String mNetwork;
		public LoginCallback(String network)
		{
			Log.d(TAG, "LoginCallback::LoginCallback " + network );
			mNetwork = network;
		}

		@Override
		public void onSuccess(MCSocial social) {
			Log.d(TAG, "LoginCallback::onSuccess " + mNetwork);
			// After login, the current logged-in state is reported, not only the fact that login
			// succeeded.
			unitySendSocialAuthorizationStatus( "IOSCallNetworkAuthorization", mNetwork, social );
		}

		@Override
		public void onError(MCSocial social, MCSocialException ex) {
			Log.d(TAG, "LoginCallback::onError " + mNetwork + " desc = " + ex.getDescription());
			unitySendSocialNetworkError( "IOSCallNetworkAuthorization", mNetwork, ex.getDescription() );
		}
	}

	private String formatSocialSuccessResponse(String socialId, String key, String data) {
		// Builds {"socialId": socialId, key: data} and turns null data into "". Example:
		// ("Facebook", "data", "true") gives {"socialId":"Facebook","data":"true"}. A JSON failure
		// returns "" instead of throwing.
		try {

			JSONObject obj = new JSONObject();
			obj.put("socialId", socialId);
			if (null == data)
				 data = "";
			obj.put(key, data);
			return obj.toString();
		} catch (Exception e) {
			Log.e(TAG, "formatSocialSuccessResponse exception: " + e.toString());
		}
		return "";
	}

	private String formatSocialErrorResponse(String socialId, String action, String description) {
		// Error replies use the keys socialId, action and error, where action is the Unity message
		// name that failed.
		try {

			JSONObject obj = new JSONObject();
			obj.put("socialId", socialId);
			obj.put("action", action);
			obj.put("error", description);
			return obj.toString();
		} catch (Exception e) {
			Log.e(TAG, "formatSocialErrorResponse exception: " + e.toString());
		}
		return "";
	}

	private void unitySendSocialNetworkError(String action, String network,	String description)
	{
		// Every social error reaches Unity through the single IOSCallNetworkError message, with
		// the failing action inside the JSON.
		Log.d(TAG, "unitySendSocialNetworkError " + action + " " + network + " " + description );
		unitySendMessage("IOSCallNetworkError", formatSocialErrorResponse(network, action, description));
	}

	private void unitySendSocialAuthorizationStatus(String action, String network, MCSocial social)
	{
		boolean authorized = isSocialAuthorized(social);
		unitySendMessage(action, formatSocialSuccessResponse(network, "data", authorized ? "true" : "false"));
	}

	// Send authorization request and login pop-up if not loggined yet
	public void getSocialAuthorization(String network) {
		Log.i(TAG, "getSocialAuthorization: " + network);

		// A network that is already logged in skips the login dialog and answers at once;
		// otherwise LoginCallback answers later with the same IOSCallNetworkAuthorization message.
		MCSocial social = resolveSocialByName(network);
		if ( null == social ) {
			unitySendSocialNetworkError("IOSCallNetworkAuthorization", network, "Invalid network");
		} else {
			if (!social.isLoggedIn()) {
				Log.d(TAG, "getSocialAuthorization " + network + " try to login" );
				social.login(new LoginCallback(network) );
			} else {
				Log.d(TAG, "getSocialAuthorization " + network + " update status" );
				unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorization", network, social);
			}
		}
	}

	public void logoutCurrentUser(String network) {
		Log.i(TAG, "logoutCurrentUser: " + network);

		// The cached profile is dropped even for an unknown or logged-out network, so the next
		// user query fetches it again.
		MCSocial social = resolveSocialByName(network);
		if (null != social && social.isLoggedIn()) {
			social.logout();
		}
		mSocialUser.remove( network );
	}

	// Send Status to Unity
	public void getSocialAuthorizationStatus(String network) {
		Log.i(TAG, "getSocialAuthorizationStatus: " + network);
		unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorizationStatus", network, resolveSocialByName(network));
	}

	private void sendUnitySocialAccessParam(String action, String network)
	{
		// Only the field matching the action is read from MCSAuthInfo, and the other stays "". A
		// missing network or missing auth info is reported as an error under the same action.
		MCSocial social = resolveSocialByName(network);
		if ( null == social ) {
			unitySendSocialNetworkError(action, network, "Invalid network");
			return;
		}

		MCSAuthInfo authinfo = social.getAuthInfo();
		if (null == authinfo) {
			unitySendSocialNetworkError(action, network, "Invalid auth info");
			return;
		}

		String accessToken = "";
		String tokenSecret = "";
		if (action.equals("IOSCallNetworkAccessToken"))
			accessToken = authinfo.accessToken();
		else
			tokenSecret = authinfo.tokenSecret();

		unitySendMessage(action, formatSocialSuccessResponse(network, "data", (action.equals("IOSCallNetworkAccessToken") ? accessToken : tokenSecret )));
	}

	public void getSocialAccessToken(String network) {
		Log.i(TAG, "getSocialAccessToken: " + network);
		sendUnitySocialAccessParam("IOSCallNetworkAccessToken", network);
	}

	public void getSocialAccessSecret(String network) {
		Log.i(TAG, "getSocialAccessSecret: " + network);
		sendUnitySocialAccessParam("IOSCallNetworkAccessSecret", network);
	}

	private String getUserPictureUrl(MCSUser user)
	{
		// Asks for a square avatar one third of the screen width in pixels. Example: a display
		// 1920 pixels wide requests 640x640.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int avatarWidth = dm.widthPixels / 3;
		int avatarHeight = avatarWidth;
		return user.getAvatarUrl(avatarWidth, avatarHeight);
	}

	private void sendUnitySocialUserParam( String action, String network, MCSocial social,  MCSUser user )
	{
		// One of three fields is filled according to the action name; an action other than the
		// three user queries would send "".
		if (null == social) {
			unitySendSocialNetworkError(action, network, "Invalid network");
			return;
		}

		if (null == user) {
			unitySendSocialNetworkError(action, network, "Invalid user");
			return;
		}

		String userId = "";
		String userName = "";
		String userPicture = "";

		if( action.equals("IOSCallNetworkUserId") ) {
			userId = user.userId();
		}
		if( action.equals("IOSCallNetworkUserName") ) {
			userName = user.nick();
		}
		if( action.equals("IOSCallNetworkUserPicture") ) {
			userPicture = getUserPictureUrl( user );
		}

		unitySendMessage(action, formatSocialSuccessResponse(network, "data", (action.equals("IOSCallNetworkUserId") ? userId : (action.equals("IOSCallNetworkUserName") ? userName : userPicture))));
	}

	/**
	 * Stores the fetched user per network, so later id, name and picture queries answer without
	 * another request.
	 */
	private class CurrentUserProfileCallback implements MCSocial.UserCallback {
		private String mAction;
		private String mNetwork;
		public CurrentUserProfileCallback( String action, String network ) {
			mAction = action;
			mNetwork = network;
		}

		@Override
		public void onSuccess(MCSocial social, MCSUser user) {
			mSocialUser.put(mNetwork, user);
			sendUnitySocialUserParam(mAction, mNetwork, social, user);
		}

		@Override
		public void onError(MCSocial social, MCSocialException e) {
			unitySendSocialNetworkError(mAction, mNetwork, e.getDescription() );
		}
	}

	// try get cached user. If not cached - send request to retrieve Unity
	private void getCachedOrLoadSocialCurrentUser(String action, String network) {
		// Served from mSocialUser when present. The cache is cleared only by logoutCurrentUser, so
		// a profile fetched once is reused until then.
		MCSocial social = resolveSocialByName(network);
		if ( null == social ) {
			unitySendSocialNetworkError(action, network, "Invalid network");
			return;
		}

		MCSUser user = mSocialUser.get(network);
		if (null != user) {
			sendUnitySocialUserParam(action, network, social, user);
		} else {
			social.getCurrentUser(new CurrentUserProfileCallback( action, network ) );
		}
	}

	public void getSocialUserId(String network) {
		Log.i(TAG, "getSocialUserId: " + network);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserId", network);
	}

	public void getSocialUserName(String network) {
		Log.i(TAG, "getSocialUserName: " + network);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserName", network);
	}

	public void getSocialUserPicture(String network) {
		Log.i(TAG, "getSocialUserPicture: " + network);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserPicture", network);
	}

	public void sendFacebookRequest(final String objId, int status, String request_id, final String user_id, final String request_name, final String title, final String message) {
		Log.i(TAG, "Call facebookSendGift with params: "+objId+", "+user_id+", "+request_name+", "+title+", "+message);
		// Builds a Facebook request dialog with action "send" addressed to user_id. The bundle is
		// filled on the caller's thread and the dialog is created on the Unity activity's UI
		// thread.
		final Bundle params = new Bundle();
		params.putString("object_id", objId);
		params.putString("action_type", "send"); //"send" "askfor"
		params.putString("data", request_name);
		params.putString("title", title);
		params.putString("message", message);
		params.putString("to", user_id);

		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				WebDialog requestsDialog = WebDialog.newInstance(MainActivity.this, "", params, 1,
								new WebDialog.OnCompleteListener() {

									@Override
									public void onComplete(Bundle params,FacebookException error) {
										// Result sent as IOSCallNetworkSendGift: an SDK error
										// gives {"status":"error"}; no "request" key gives
										// {"status":"cancel"}; otherwise
										// {"data":{"requestId":...,"userIds":[...]}}, where
										// userIds holds the value of every other returned key. On
										// a JSON exception, whatever was built so far is sent.
										JSONObject result = new JSONObject();
										try {
											if(params!=null)
											{
												Log.d(TAG, params.keySet().toString());
											}
											if(error!=null)
											{
												Log.e(TAG, error.toString());
												result.put("status", REQUEST_ERROR);
											}
											else
											{
												String requestId = params.getString("request");
												if(requestId == null)
												{
													result.put("status", REQUEST_CANCEL);
												}
												else
												{
													JSONArray userIds = new JSONArray();
													Set<String> keys = params.keySet();
													for (String strId : keys)
													{
														if(!strId.equalsIgnoreCase("request"))
															userIds.put(params.getString(strId));
													}
													JSONObject sendGiftResult = new JSONObject();
													sendGiftResult.put("requestId",requestId);
													sendGiftResult.put("userIds", userIds);

													result.put("data", sendGiftResult);
												}

											}
										}
										catch(Exception e)
										{
											Log.e(TAG, e.toString());
										}
										unitySendMessage("IOSCallNetworkSendGift", result.toString());
									}});
				requestsDialog.show();
			}
		});
	}

	public void checkFacebookRequest() {
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Lists pending app requests for the current access token and sends their ids to
				// Unity as one comma-separated string.
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						"me/apprequests",
						null,
						HttpMethod.GET,
						new GraphRequest.Callback() {
							public void onCompleted(GraphResponse response) {
								JSONObject result = response.getJSONObject();
								FacebookRequestError error = response.getError();
								JSONObject jsonResult = new JSONObject();
								String resultString = "";
								try {
									// Example: data [{"id":"11"},{"id":"22"}] gives
									// {"data":"11,22"}. If "data" is absent, get throws; the catch
									// leaves jsonResult as {} and that is what gets sent.
									if(result!=null &&result.get("data")!=null&&error==null) {
										JSONArray data = (JSONArray)result.get("data");
										for(int i = 0;i<data.length();i++) {
											 JSONObject requestObject = data.getJSONObject(i);

											if(resultString.length()>0)
												resultString = resultString + ",";
											resultString = resultString+requestObject.getString("id");
										}
										jsonResult.put("data", resultString);
									}
									else
									{
										jsonResult.put("status",REQUEST_ERROR);
									}
								}
								catch (JSONException e) {
									Log.e(TAG, e.toString());
								}

								// Send result to Unity
								unitySendMessage("IOSCallNetworkCheckGifts", jsonResult.toString());
							}
						});
				request.executeAsync();
			}
		});
	}

	private void getFacebookRequestData(final String requestID)
	{
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Sends the request's raw Graph JSON to Unity. On an error or an empty response it
				// carries "status":"error", which is added to the returned object itself when
				// there is one.
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						requestID,
						null,
						HttpMethod.GET,
						new GraphRequest.Callback() {
							public void onCompleted(GraphResponse response) {
								JSONObject result = response.getJSONObject();
								FacebookRequestError error = response.getError();
								JSONObject jsonResult = new JSONObject();
								if(result!=null)
								{
									jsonResult = result;
								}

								if(error!=null||result==null)
								{
									try {
										jsonResult.put("status",REQUEST_ERROR);
									} catch (JSONException e) {
										Log.e(TAG, e.toString());
									}
								}
								unitySendMessage("IOSCallNetworkLoadRequest", jsonResult.toString());
							}
						});
				request.executeAsync();
			}
		});
	}

	private void removeFacebookRequest(final String requestID)
	{
		Log.d(TAG, "Call facebook remove request" + requestID);
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The reply always names the deleted request in "data" and adds "status":"error"
				// only when no JSON body came back.
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						requestID,
						null,
						HttpMethod.DELETE,
						new GraphRequest.Callback() {
							public void onCompleted(GraphResponse response) {
								Log.d(TAG, "Removed request" + response.toString());
								JSONObject result = response.getJSONObject();
								FacebookRequestError error = response.getError();
								JSONObject jsonResult = new JSONObject();

								try {

									jsonResult.put("data", requestID);

									if(result== null)
									{
										jsonResult.put("status",REQUEST_ERROR);
									}
								}
								catch (JSONException e) {
									Log.e(TAG, e.toString());
								}

								// Send result to Unity
								unitySendMessage("IOSCallNetworkDeleteRequest", jsonResult.toString());
							}
						});
				request.executeAsync();
			}
		});
	}

	/**
	 * Values stored under the "status" key of the Facebook results sent to Unity.
	 */
	private static final String REQUEST_ERROR="error";
	private static final String REQUEST_CANCEL="cancel";
	private static final String REQUEST_STATUS="status";

	/**
	 * Builds {"socialId":..., "data":[{"id","name","pic"},...]}, using nick when the full name is
	 * empty. An empty list gives "data":[]; any exception gives "".
	 */
	private String formatUserFriendListResponse(String socialId, List<MCSUser> friendsList) {
		try {

			JSONArray jsonFriendsList = new JSONArray();
			for (MCSUser friend : friendsList) {
				String name = friend.fullName();
				if (TextUtils.isEmpty(name)) {
					name = friend.nick();
				}
				JSONObject obj = new JSONObject();
				obj.put("id", friend.userId());
				obj.put("name", name );
				obj.put("pic", getUserPictureUrl( friend ) );
				jsonFriendsList.put(obj);
			}

			JSONObject obj = new JSONObject();
			obj.put("socialId", socialId);
			obj.put("data", jsonFriendsList);
			return obj.toString();
		} catch (Exception e) {
			Log.e(TAG, "formatUserFriendListResponse exception: " + e.toString());
		}
		return "";
	}

	/**
	 * Second step of getSocialFriendsList: receives full profiles and sends them to Unity under
	 * the same action.
	 */
	private class FriendListCallback implements MCSocial.UserListCallback {
		private String mAction;
		private String mNetwork;
		public FriendListCallback( String action, String network )
		{
			mAction = action;
			mNetwork = network;
		}

		@Override
		public void onSuccess(MCSocial social, List<MCSUser> users) {
			unitySendMessage(mAction, formatUserFriendListResponse( mNetwork, users ));
		}

		@Override
		public void onError(MCSocial social, MCSocialException ex) {
			unitySendSocialNetworkError( mAction, mNetwork, ex.getDescription() );
		}
	}

	/**
	 * First step: receives the friend ids and asks the same network for their profiles, passing
	 * the action and network along.
	 */
	private class FriendIdsCallback implements MCSocial.UserIdsCallback {
		private String mAction;
		private String mNetwork;
		public FriendIdsCallback( String action, String network )
		{
			mAction = action;
			mNetwork = network;
		}

		@Override
		public void onSuccess(MCSocial social, List<String> uids) {
			Log.i(TAG, "getSocialFriendsList onSuccess, friendsCount: " + uids.size());

			social.getUsers(uids, new FriendListCallback( mAction, mNetwork ));
		}

		@Override
		public void onError(MCSocial social, MCSocialException ex) {
			Log.i(TAG, "getSocialFriendsList onError: " + ex.toString());

			unitySendSocialNetworkError( mAction, mNetwork, ex.getDescription() );
		}
	}

	public void getSocialFriendsList(String network) {
		// Replies with IOSCallNetworkFriendsList, or with IOSCallNetworkError if either step fails
		// or the network is unknown.
		MCSocial social = resolveSocialByName(network);
		if (null == social) {
			unitySendSocialNetworkError("IOSCallNetworkFriendsList", network, "Invalid network");
			return;
		}

		social.getFriendsIds(new FriendIdsCallback("IOSCallNetworkFriendsList", network));
	}

	public void socialInviteFriends(String fb_dialog, String title, String message, String redirectUri) {
		Bundle friendsBundle = new Bundle();
		friendsBundle.putString("title", title);
		friendsBundle.putString("message", message);
		friendsBundle.putString("filters", "app_non_users");
		friendsBundle.putString("redirect_uri", redirectUri);

		// Sends a Facebook game request with message as its text to friends who do not use the
		// app. Both results are ignored, so Unity gets no reply.
		MCSInvite invite = new MCSInvite();
		invite.message = message;
		invite.nonUsers = true;

		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				MCSFacebook.instance().sendGameRequest(invite, new MCSocial.InviteCallback() {
					@Override
					public void onSuccess(MCSocial mcSocial, MCSInvite mcsInvite) {

					}

					@Override
					public void onError(MCSocial mcSocial, MCSocialException e) {

					}
				});
			}
		});
	}

	/**
	 * Used where the SDK's own dialog shows the outcome, so Unity is not told.
	 */
	private class PostOnWallCallback implements MCSocial.PostOnWallCallback {
		@Override
		public void onSuccess(MCSocial social, MCSPost post) {
			// nothing, post dialog handle
		}

		@Override
		public void onError(MCSocial social, MCSocialException ex) {
			// nothing, post dialog handle
		}
	}

	/**
	 * Reports to Unity: the network's socialId on success, the error description otherwise.
	 */
	private class PostOnWallCallbackSimple implements MCSocial.PostOnWallCallback {
		@Override
		public void onSuccess(MCSocial social, MCSPost post) {
			Log.i(TAG, "PostOnWallCallbackSimple.onSuccess: " + post.postId());
			unitySendMessage("IOSCallNetworkPublishToWall", "" + social.socialId());
		}

		@Override
		public void onError(MCSocial social, MCSocialException ex) {
			Log.e(TAG, "PostOnWallCallbackSimple.onError: " +  ex.getDescription());
			unitySendMessage("IOSCallNetworkPublishToWallError", ex.getDescription() );
		}
	}

	public void socialPostToWall(String network, String name, String caption, String message, String link, String imageUrl, boolean dialog) {
		Log.i(TAG, "socialPostToWall: " + network);
		// An unknown network is dropped without a reply. dialog picks the SDK's post dialog or a
		// direct post; neither sends Unity a result.
		MCSocial social = resolveSocialByName(network);
		if (null != social) {
			MCSPost post = new MCSPost();
			post.message = message;
			post.name = name;
			post.caption = caption;
			post.description = "";
			post.link = link;
			post.imageURL = imageUrl;

			 if (dialog) {
				 social.postOnWallDialog(post, new PostOnWallCallback() );
			 } else {
				 social.postOnWall(post, new PostOnWallCallback());
			 }
		}
	}

	public void socialPostToWallSimple(String network, String name, String caption, String description, String link, String imageUrl) {
		Log.i(TAG, "socialPostToWallSimple: " + network);
		// Posts directly with an empty message and the given description. Unlike socialPostToWall,
		// the outcome reaches Unity through PostOnWallCallbackSimple.
		MCSocial social = resolveSocialByName(network);
		if (null != social) {
			Log.i(TAG, "socialPostToWallSimple inside: " + network);
			MCSPost post = new MCSPost();
			post.message = "";
			post.name = name;
			post.caption = caption;
			post.description = description;
			post.link = link;
			post.imageURL = imageUrl;
			social.postOnWall(post, new PostOnWallCallbackSimple());
		}
	}


	/////////////////////////////////////////////////////////////////////////////


	/*  ЦИКЛ ЖИЗНИ ПРИЛОЖЕНИЯ. */

	private void initMRGS() {
		// MainApplication starts MRGS with this activity as every delegate. For the "samsung"
		// billing, if billing is unavailable and the IAP package is missing, the user is prompted
		// to install it. The listener is set so later errors can prompt again or offer an upgrade.
		MainApplication mainApp = MainApplication.instance();
		mainApp.initMRGS(this, this, this, this, this);
		if (!MRGSBilling.isBillingAvailable(this) &&  MRGSBilling.getBillingName().equals("samsung")) {
			if (!MRGSSamsungBilling.isInstalledIapPackage(this)) {
				InstallIAPPackage();
			}
		}

		if (MRGSBilling.getBillingName().equals("samsung")) {
			MRGSSamsungBilling.instance().setIapListener(new SamsungIapListener());
		}

		// прокидываем текущий инстанс Activity игрового проекта для Google Play Games
		MCSGoogleGames.instance().attachGameActivity(this);

		// Инициализируем соц. библиотеки
		MCSocial.init(getApplicationContext());
	}

	// EVENTS:
	// Notifies about new content available
	@Override
	public void onNewGCContent() {
		unitySendMessage("IOSCallNewGCContent", "");
	}
	//


	public void initAdman(final String localizeName) {
		Log.i(TAG, "initAdman: " + localizeName);
		// Reuses the last advertising instance or creates one on the Unity activity, then sets the
		// showcase title; any failure is only printed.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					MRGSAdvertising mrgsAdvertising = MRGSAdvertising.getLastInstance();
					if (mrgsAdvertising == null) {
						mrgsAdvertising = MRGSAdvertising.createInstance(UnityPlayer.currentActivity);
					}
					mrgsAdvertising.setShowcaseTitle(localizeName);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	public void admanStartShow() {
		Log.i(TAG, "admanStartShow");
		// Loads the showcase and reports to Unity whether banners loaded. When the user closes it,
		// onViewComplete calls this method again, so a fresh showcase is ready for the next open.
		// With no instance yet, nothing happens.
		runOnUiThread(new Runnable() {
			public void run() {

				MRGSAdvertising mrgsAdvertising = MRGSAdvertising.getLastInstance();
				if (mrgsAdvertising == null) {
					return;
				}

				mrgsAdvertising.loadShowcase(new MRGSAdvertising.LoadDelegate() {
					@Override
					public void onLoadComplete(MRGSAdvertising.AdvertisingType type, boolean loaded, List<NativeAppwallBanner> nativeAppwallBanners) {
						Log.d(TAG, "MRGSAdvertising is loaded: " + loaded);
						unitySendMessage("IOSCallAdmanLoadBannersDidFinished", Boolean.toString(loaded));
					}

					@Override
					public void onViewComplete(MRGSAdvertising.AdvertisingType type) {
						Log.d(TAG, "MRGSAdvertising is closed");

						admanStartShow();
					}

					@Override
					public void onNoAd(MRGSAdvertising.AdvertisingType type) {
						Log.d(TAG, "MRGSAdvertising no ad");
					}

					@Override
					public void onVideoComplete(MRGSAdvertising.AdvertisingType type) {
					}
				});
			}
		});
	}

	public void admanShow() {
		Log.i(TAG, "admanShow");

		// Opens whichever showcase was last loaded; with no instance, nothing happens.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MRGSAdvertising mrgsAdvertising = MRGSAdvertising.getLastInstance();
				if (mrgsAdvertising == null) {
					return;
				}
				mrgsAdvertising.openShowcase();
			}
		});
	}

	public void admanStopShow() {
		Log.i(TAG, "admanStopShow");

		// Runs on the caller's thread, unlike the other showcase methods.
		MRGSAdvertising mrgsAdvertising = MRGSAdvertising.getLastInstance();
		if (mrgsAdvertising == null) {
			return;
		}
		mrgsAdvertising.closeShowcase();
	}

	public void admanFullscreen() {
		// A request and a finished load can come in either order, and whichever comes second
		// triggers the show. Example: the request comes first, then onAdvertisingLoaded sets the
		// second flag and shows the ad.
		admanFullscreenRequested = true;
		admanFullscreenTryShow();
	}

	public void admanFullscreenTryShow() {
		// Если показа был запрошен, то дожидаемся загрузки и показываем
		if (admanFullscreenRequested && admanFullscreenLoaded ) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						MRGService.instance().getMRGSAdvertising().showContent();
					} catch (MRGService.MRGServiceNotInitializedException e) {
					}
				}
			});
		}
	}

	@Override
	public void onAdvertisingLoaded() {
		admanFullscreenLoaded = true;
		admanFullscreenTryShow();
	}

	/**
	 * A failed load leaves admanFullscreenLoaded as it was, so a pending request waits for a later
	 * load.
	 */
	@Override
	public void onAdvertisingLoadingError() {
	}

	public void showMyComSupport() {
		Log.i(TAG, "showMyComSupport");
		runOnUiThread(new Runnable() {
			public void run() {
				// The support id is chosen by the platform string from AppUtility: "amazon" and
				// "samsung" each have their own, and anything else uses the default. The dialog
				// opens full screen on the Unity activity.
				String gameId = "YOUR_SUPPORT_SECRET";
				String biller = AppUtility.getPlatform(getApplicationContext());
				if (biller.equals("amazon")) {
					gameId = "YOUR_AMAZON_SUPPORT_SECRET";
				} else if (biller.equals("samsung")) {
					gameId = "YOUR_SAMSUNG_SUPPORT_SECRET";
				}
				MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(UnityPlayer.currentActivity, gameId);
				dialog.setFullscreen(true);
				dialog.show();
			}
		});
	}

	public void checkMyComSupportTickets() {
		Log.i(TAG, "checkMyComSupportTickets");
		runOnUiThread(new Runnable() {
			public void run() {
				// Answers come back through SupportTicketListener, set in onCreate.
				MRGSMyComSupport.checkTickets(UnityPlayer.currentActivity);
			}
		});
	}

	public boolean isVideoAdAvailable() {
		Log.i(TAG, "isVideoAdAvailable");
		// Answers at once on the caller's thread from the IronSource listener's state.
		return mRewardVideoListener.isVideoAvailable();
	}

	public void showVideoAd() {
		Log.i(TAG, "showVideoAd");
		runOnUiThread(new Runnable() {
			public void run() {
				mRewardVideoListener.showVideoAd();
			}
		});
	}

	public void completeAdManLazyInit() {
		Log.i(TAG, "completeAdManLazyInit");
		// nothing now, it's ok
	}

	////////////////////////////////////////////////////////
	// MRGS PushNotification handling

	// Called on receive notification while application is active
	// With this just hide system tray icon
	@Override
	public void receivedNotification(int notifyId, String title, String text, MRGSMap payload, boolean isLocalPush) {
		Log.i(TAG, "receivedNotification");
		Log.i(TAG, "title = " + title);
		Log.i(TAG, "msg = " + text);
		Log.i(TAG, "notifyId = " + notifyId);
		Log.i(TAG, "isLocal = " + isLocalPush);

		// Clears every notification this app has posted, not only notifyId, while the app is in
		// front.
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notifyManager != null) {
			notifyManager.cancelAll();
		}
	}

	// Called on click notification in system tray.
	// App reopened, just use default handler
	@Override
	public void clickOnNotification(int notifyId, String title, String text, MRGSMap payload, boolean isLocalPush) {
		Log.i(TAG, "clickOnNotification");
		Log.i(TAG, "title = " + title);
		Log.i(TAG, "msg = " + text);
		Log.i(TAG, "notifyId = " + notifyId);
		Log.i(TAG, "isLocal = " + isLocalPush);

		// hm, potentially unsafe.
		// Cross fingers and assume it will not fail
		mUnityPlayer.windowFocusChanged(true);
	}
	//


	/////////////////////////////////////////////////////////////////////

	// promo codes calbacks
	@Override
	public void createPromoCodeSuccessful(MRGSMap mrgsMap) {
		// Promo-code results are only logged; nothing reaches Unity.
		MRGSLog.vp("promo = " + mrgsMap);
	}

	@Override
	public void promoCodeFailed(String error) {
		MRGSLog.vp("error = " + error);
	}

	@Override
	public void getAllPromoCodesSuccessful(MRGSList mrgsList) {
		MRGSLog.vp("promos = " + mrgsList );
	}
	//

	//////////////////////////////////////////////////////////////////////////

	// MRGS Server Data
	public void setBonusInformerData(String bonusData) {
		Log.i(TAG, "setBonusInformerData: " + bonusData);
		MRGSServerData.instance().bonusInformer(bonusData);
	}

	/**
	 * Server-data JSON strings waiting for Unity, each sent as IOSCallBonusesFromMRGS once
	 * mIsReadyServerData is set.
	 */
	private ArrayList<String>				mServerDataList = new ArrayList<String>();
	/**
	 * Set by Unity through setIsReadyServerData and never cleared.
	 */
	private boolean                         mIsReadyServerData = false;

	public void sendAllServerData() {
		// Unity's thread flushes while the UI thread adds, so both hold the list's lock.
		synchronized (mServerDataList) {
			for (String data : mServerDataList) {
				unitySendMessage("IOSCallBonusesFromMRGS", data);
			}
			mServerDataList.clear();
		}
	}

	public void setIsReadyServerData() {
		Log.i(TAG, "setIsReadyServerData");
		// Flushes everything buffered before Unity was ready; later data goes out as it arrives.
		mIsReadyServerData = true;

		// треггерим отложенную отсылку данных в юнити
		if (mIsReadyServerData) {
			sendAllServerData();
		}
	}

	@Override
	public void loadServerDataDidFinished(final MRGSMap mrgsMap) {
		// Data is turned into JSON and buffered on the UI thread, then flushed at once if Unity is
		// ready, so delivery order matches arrival.
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (mServerDataList) {
					mServerDataList.add(MRGSJson.stringWithMap(mrgsMap));
				}

				if (mIsReadyServerData) {
					sendAllServerData();
				}
			}
		});
	}

	@Override
	public void loadPromoBannersDidFinished(MRGSMap mrgsMap) {
		Log.i(TAG, "loadPromoBannersDidFinished");
	}
	// MRGS Server Data END


	///////////////////////////////////////////////////////////////////
	// Notification services.

	public void getNotificationList() {
		Log.i(TAG, "getNotificationList");

		// Sends the ids of all scheduled local pushes, each followed by ';'. Example: ids 3 and 7
		// give "3;7;", and no pushes give "".
		MRGSList notifications = MRGSLocalPushService.getAllLocalPushes();
		String response = "";
		Iterator iterator = notifications.iterator();
		while (iterator.hasNext()) {
			MRGSPushNotification notification = (MRGSPushNotification) iterator.next();
			response += String.format("%s;", notification.getId());
		}

		unitySendMessage("IOSCallNotificationList", response);
	}

	public void showLocalPush(String text, String strNotificationId, int afterSeconds) {
		Log.i(TAG, "showLocalPush, message: " + text + ", notificationId: " + strNotificationId + ", afterSeconds: " + afterSeconds);

		try {
			// Fire time is the MRGS clock plus the delay. Example: clock 1000 and afterSeconds 60
			// schedule it at 1060. A non-numeric id is logged and nothing is scheduled.
			int notificationId = Integer.parseInt(strNotificationId);
			MRGSPushNotification rt = MRGSPushNotification.create(text, notificationId, MRGS.timeUnix() + afterSeconds);
			MRGSLocalPushService.addLocalPush(this, rt);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid notificationId format");
		}
	}

	public void cancelLocalPush(String strNotificationId) {
		Log.i(TAG, "cancelLocalPush, notificationId: " + strNotificationId);
		try {
			// Same id parsing as showLocalPush; a malformed id cancels nothing.
			MRGSLocalPushService.removeLocalPush(this, Integer.parseInt(strNotificationId));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid notificationId format");
		}
	}
	// Notification services, End.



	/////////////////////////

	private void showRateItWindowHelper(String rateUrl, String localizationAlert, String localizationFeedback, boolean isShowFeedback) {

		// localizationAlert holds title, rate, feedback and cancel labels joined by "|||";
		// localizationFeedback holds six feedback labels. Any part one character or shorter keeps
		// the SDK default. Example: "Rate us|||Rate|||Write|||Later" sets all four alert texts.
		MRGSRate rate = MRGSRate.create();
		rate.setRateURL(rateUrl);

		if (!TextUtils.isEmpty(localizationAlert)) {
			String[] data = localizationAlert.split("\\|\\|\\|");
			// split drops trailing empty parts, so "A|||B|||C|||" yields three parts and the whole
			// alert set is ignored. At least four parts are needed, and any extra ones are
			// ignored.
			if (data.length > 3) {
				String alertTitle 	         = data[0];
				String rateButton 		 = data[1];
				String feedbackButton 	 = data[2];
				String cancelButton = data[3];
				if (alertTitle.length() > 1){
					rate.setAlertTitle(alertTitle);
				}
				if (rateButton.length() > 1){
					rate.setAlertRateButton(rateButton);
				}
				if (feedbackButton.length() > 1){
					rate.setAlertFeedbackButton(feedbackButton);
				}
				if (cancelButton.length() > 1){
					rate.setAlertCancelButton(cancelButton);
				}
			}
		}

		if (!TextUtils.isEmpty(localizationFeedback)) {
			String[] data = localizationFeedback.split("\\|\\|\\|");
			// Needs at least six parts. The first part sets the feedback button again, so it wins
			// over the alert string's label when both are given.
			if (data.length > 5) {
				String feedbackButton 	= data[0];
				String feedbackTitle 	= data[1];
				String emailTitle 		= data[2];
				String subjectTitle 	= data[3];
				String bodyTitle 		= data[4];
				String sendButton 		= data[5];
				if (feedbackButton.length() > 1){
					rate.setAlertFeedbackButton(feedbackButton);
				}
				if (feedbackTitle.length() > 1){
					rate.setFeedBackTitle(feedbackTitle);
				}
				if (emailTitle.length() > 1){
					rate.setFeedBackEmailTitle(emailTitle);
				}
				if (subjectTitle.length() > 1){
					rate.setFeedBackSubjectTitle(subjectTitle);
				}
				if (bodyTitle.length() > 1){
					rate.setFeedBackBodyTitle(bodyTitle);
				}
				if (sendButton.length() > 1){
					rate.setFeedBackSendButton(sendButton);
				}
			}
		}

		rate.open(isShowFeedback);
	}

	/**
	 * Carries showRateItWindow's arguments into the UI-thread runnable.
	 */
	public class RateWindowParameters {
		public String   rateUrl;
		public String   localizationAlert;
		public String   localizationFeedback;
		public boolean  showFeedback;

		public RateWindowParameters(String rateUrl,
									String localizationAlert,
									String localizationFeedback,
									boolean showFeedback) {
			super();
			this.rateUrl = rateUrl;
			this.localizationAlert = localizationAlert;
			this.localizationFeedback = localizationFeedback;
			this.showFeedback = showFeedback;

		}

	}


	public void showRateItWindow(final String rateUrl, final String localizationAlert, final String localizationFeedback, boolean isShowFeedback) {
		Log.i(TAG, "showRateItWindow, rateUrl: " + rateUrl + ", localizationAlert: " + localizationAlert
				+ ", localizationFeedback: " + localizationFeedback + ", isShowFeedback: " + isShowFeedback);

		final RateWindowParameters params = new RateWindowParameters(
				rateUrl, localizationAlert, localizationFeedback, isShowFeedback);
		runOnUiThread(new Runnable() {
			public void run() {
				doShowRateItWindow(params);
			}
		});
	}

	private void doShowRateItWindow(RateWindowParameters params) {
		showRateItWindowHelper(params.rateUrl,
				params.localizationAlert,
				params.localizationFeedback,
				params.showFeedback);
	}

	/**
	 * Reports NOT_CONNECTED when no Google helper exists for this billing.
	 */
	public int getGplusAuthorizationStatus() {
		if (mHelper == null) {
			return SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
		}

		return mHelper.isSignedIn() ?
				SOCIAL_SIGNIN_STATUS_CONNECTED : SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
	}

	public void getGplusAuthorization() {
		if (mHelper == null) {
			return;
		}

		// Starts interactive sign-in; the outcome arrives through onSignInSucceeded or
		// onSignInFailed.
		mHelper.beginUserInitiatedSignIn();
	}

	public class FeedbackWindowParameters {
		public String   localization;
		public boolean  isSubject;

		public FeedbackWindowParameters(String localization, boolean isSubject) {
			this.localization = localization;
			this.isSubject = isSubject;
		}
	}

	private void showRateItWindowHelper(String localization, boolean isSubject)
	{
		// Overload used by showFeedbackWindow: same six-part "|||" format as the feedback half of
		// the rate window, but it opens only the feedback form.
		MRGSRate rate = MRGSRate.create();
		rate.setFeedBackSubject(isSubject);

		if (!TextUtils.isEmpty(localization)) {
			String[] data = localization.split("\\|\\|\\|");
			if (data.length > 5) {
				String feedbackButton 	= data[0];
				String feedbackTitle 	= data[1];
				String emailTitle 		= data[2];
				String subjectTitle 	= data[3];
				String bodyTitle 		= data[4];
				String sendButton 		= data[5];
				if (feedbackButton.length() > 1){
					rate.setAlertFeedbackButton(feedbackButton);
				}
				if (feedbackTitle.length() > 1){
					rate.setFeedBackTitle(feedbackTitle);
				}
				if (emailTitle.length() > 1){
					rate.setFeedBackEmailTitle(emailTitle);
				}
				if (subjectTitle.length() > 1){
					rate.setFeedBackSubjectTitle(subjectTitle);
				}
				if (bodyTitle.length() > 1){
					rate.setFeedBackBodyTitle(bodyTitle);
				}
				if (sendButton.length() > 1){
					rate.setFeedBackSendButton(sendButton);
				}
			}
		}

		rate.showFeedback();
	}


	public void showFeedbackWindow(String localization, boolean isSubject) {
		Log.i(TAG, "showFeedbackWindow, localization: " + localization + ", isSubject: " + isSubject);

		final FeedbackWindowParameters params = new FeedbackWindowParameters(localization, isSubject);
		runOnUiThread(new Runnable() {
			public void run() {
				doShowFeedbackWindow(params);
			}
		});
	}

	public void doShowFeedbackWindow(FeedbackWindowParameters params) {
		showRateItWindowHelper(params.localization, params.isSubject);
	}

	/////////////////////////////////////////////////////////////////////////////
	// MRGS billing.

	private long 				mBuyTiming = 0;

	public void getProductsInfo(String productList) {
		Log.i(TAG, "getProductsInfo: " + productList);

		// Product ids arrive joined by "|||". Example: "gems_1|||gems_2" requests two products,
		// and the answer comes in loadProductsDidFinished.
		MRGSBilling.instance().getProductsInfo(new ArrayList<String>(Arrays.asList(productList.split("\\|\\|\\|"))));
	}

	public void buyProduct(String productIdentifier) {
		Log.i(TAG, "buyProduct: " + productIdentifier);
		MRGSBilling.instance().buyItem(productIdentifier);
		// The purchase start time feeds the timing sent by closePayment or purchaseFail; a second
		// buy before either one overwrites it.
		mBuyTiming = System.currentTimeMillis();
	}

	public void closePayment(String purchaseItemString) {
		Log.i(TAG, "closePayment: " + purchaseItemString);
		// purchaseItemString is the item JSON that purchaseComplete sends to Unity after the
		// "|||". Parse or close errors are only logged, and then no timing is sent.
		try {
			JSONObject object = new JSONObject(purchaseItemString);
			MRGSBilling.instance().closePayment( MRGSPurchaseItem.fromJSON(object));
			MRGService.instance().sendGATimings("pays", System.currentTimeMillis() - mBuyTiming, "success", null);
		} catch (Exception e) {
			Log.e(TAG, "closePayment exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public void restoreTransaction() {
		Log.i(TAG, "restoreTransaction");
		MRGSBilling.instance().restoreTransaction();
	}

	////////////////////////////////////////////////////
	// Billing delegate callbacks.

	@Override
	public void loadProductsDidFinished(MRGSBilling mrgsBilling, ArrayList<MRGSPurchaseItem> items) {
		// Each item becomes "productIdentifier=<sku>|localizedCurrencyCode=<cur>|price=<price>",
		// and items are joined by "|||". Price and currency come from splitting the formatted
		// price, and the currency is replaced by price_currency_code when the item has one.
		Log.i(TAG, "loadProductsDidFinished: " + items.size());

		String response = "";

		for (int i = 0; i < items.size(); i++) {

			MRGSPurchaseItem item = items.get(i);
			Log.i(TAG, "loadProductsDidFinished, item.sku: " + item.sku + ", item.price: " + item.price);

			PriceAndCurrency priceAndCurrency = new PriceAndCurrency(item.price, null);
			priceAndCurrency.resolve();

			if (item.dictionary.containsKey("price_currency_code")) {
				priceAndCurrency.setCurrency(item.dictionary.valueForKey("price_currency_code").toString());
			}

			// Example: sku "gems", price "$4.99" and code "USD" give
			// productIdentifier=gems|localizedCurrencyCode=USD|price=4.99.
			String itemStr = String.format("productIdentifier=%s|localizedCurrencyCode=%s|price=%s",
					item.sku,
					priceAndCurrency.currency,
					priceAndCurrency.price);
			if (!TextUtils.isEmpty(response)) {
				response += "|||";
			}
			response += itemStr;
		}

		unitySendMessage("IOSCallLoadingPaymentsResponce", response);
	}

	public void facebookRegistrationComplete() {
		Log.i(TAG, "facebookRegistrationComplete");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		logger.logEvent("fb_mobile_complete_registration");
		Log.i(TAG, "facebookRegistrationComplete: succeeded");
	}

	public void facebookTutorialComplete() {
		Log.i(TAG, "facebookTutorialComplete");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		logger.logEvent("fb_mobile_tutorial_completion");
		Log.i(TAG, "facebookRegistrationComplete: succeeded");
	 }

	private void facebookAppActivate() {
		Log.i(TAG, "facebookAppActivate");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
		Log.i(TAG, "facebookAppActivate: succeeded");
	}

	/**
	 * Splits a store price string such as "$4.99" into currency text and price digits.
	 */
	private class PriceAndCurrency
	{
		public String currency;
		public String price;
		public double priceValue;
		public String priceAndCurrencyStr;
		public Locale locale;

		public PriceAndCurrency() {
		}

		public PriceAndCurrency(String priceAndCurrencyStr, Locale locale) {
			this.priceAndCurrencyStr = priceAndCurrencyStr;
			this.locale = locale;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		/**
		 * Digits form the price. A '.' or ',' joins the price only right after a digit or a kept
		 * separator, and any other character goes to the currency and ends the number. Example:
		 * "$1,234.56" gives currency "$" and price "1,234.56"; "99.00 USD" gives price "99.00" and
		 * currency " USD", space included.
		 */
		public void resolve() {
			String cur = "";
			String prc = "";

			boolean isCurrencyPartFounded = false;

			for (int i = 0; i < priceAndCurrencyStr.length(); i++) {
				char ch = priceAndCurrencyStr.charAt(i);
				if (Character.isDigit(ch)) {
					prc += ch;
					isCurrencyPartFounded = true;
				} else {
					// находимся ли мы внутри цифровой части?
					// отменяем флаг поиска
					if (isCurrencyPartFounded) {
						// Separators leave the flag set, so "1,234" stays one number instead of
						// ending at the comma.
						if ((ch == '.') || (ch == ',')) {
							prc += ch;
							continue;
						}
						cur += ch;
					} else {
						cur += ch;
					}
					isCurrencyPartFounded = false;
				}
			}
			currency = cur;
			price = prc;
		}
	}

	private void facebookPurchaseComplete(MRGSPurchaseItem item) {
		Log.i(TAG, "facebookPurchaseComplete");
		// Logs a Facebook purchase from the store's micro-units and returns early unless the
		// dictionary has both a currency code and micros. Example: 4990000 micros becomes 4.99. A
		// micros value that is neither Integer nor Long leaves the amount at 0.
		if (item.dictionary == null) {
			return;
		}

		if ( ! item.dictionary.containsKey("price_currency_code")) {
			return;
		}

		if ( ! item.dictionary.containsKey("price_amount_micros")) {
			return;
		}

		String priceCurrencyCode = (String) item.dictionary.get("price_currency_code");

		long priceAmountMicros = 0;
		Object priceAmountMicrosObject = item.dictionary.get("price_amount_micros");

		try {
			if (priceAmountMicrosObject instanceof Integer) {
				priceAmountMicros = (Integer) priceAmountMicrosObject;
			} else if (priceAmountMicrosObject instanceof Long) {
				// Kept whole, as amounts above 2147483647 micros are common in some currencies.
				priceAmountMicros = (Long) priceAmountMicrosObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		double priceValue = priceAmountMicros;
		priceValue = priceValue / 1000000.0;
		Log.i(TAG, "facebookPurchaseComplete, currencyCode: " + priceCurrencyCode + ", priceValue: " + priceValue);
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		logger.logPurchase(
				new BigDecimal(priceValue),
				Currency.getInstance(priceCurrencyCode));

		Log.i(TAG, "facebookPurchaseComplete: succeeded");
	}

	private void facebookPurchaseComplete(PriceAndCurrency priceAndCurrency) {
		Log.i(TAG, "facebookPurchaseComplete");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		logger.logPurchase(
				new BigDecimal( priceAndCurrency.priceValue ),
				Currency.getInstance(priceAndCurrency.locale) );
		Log.i(TAG, "facebookPurchaseComplete: succeeded");
	}

	@Override
	public void purchaseComplete(MRGSBilling mrgsBilling, MRGSPurchaseItem item, String orderId) {
		Log.i(TAG, "purchaseComplete, item.sku: " + item.sku + ", item.price: " + item.price);

		// The Facebook purchase event is logged before Unity is told. Unity gets "<sku>|||<item
		// JSON>", and transactionId is always present, as "" when the item had none.
		PriceAndCurrency priceAndCurrency = new PriceAndCurrency(item.price, null);
		priceAndCurrency.resolve();

		facebookPurchaseComplete( item );
		JSONObject itemJson = item.toJSON();
		try {
			if (itemJson.opt("transactionId") == null) {
				itemJson.put("transactionId", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		unitySendMessage("IOSCallPaymentSuccessful", String.format("%s|||%s", item.sku, itemJson.toString()));
	}

	@Override
	public void purchaseFail(MRGSBilling mrgsBilling, MRGSPurchaseItem item, String error) {
		// Unity receives the error text unchanged; the timing counts from the last buyProduct.
		unitySendMessage("IOSCallPaymentFailed", error);
		MRGService.instance().sendGATimings("pays", System.currentTimeMillis() - mBuyTiming, "fail", null);
	}
	// MRGS billing end.

	public int getPackageVersionCode() {
		return AppUtility.getPackageVersionCode( getApplicationContext() );
	}

	////////////////////////////////////////////////////////////////
	// Ad-man states

	private class MyStateSaver {
		/**
		 * Carried across a configuration change by onRetainNonConfigurationInstance and read back
		 * in onCreate.
		 */
		public boolean	showSplashScreen = false;
	}

	public int getAdmanStatus() {
		// FIXME! need to resolve it at start time. Current resolution is support for showcase disabled
		return 0;
	}

	////////////////////////////////////////////////////////////////
	// Samsung store implementation
	private class SamsungIapListener implements MRGSSamsungBilling.IapListener {
		@Override
		public void onError(boolean iapInstalled, boolean needUpgrade) {
			// Only a missing IAP package brings up the install prompt; the needUpgrade flag is not
			// used here, and upgrades come through needUpgrade().
			if ((!iapInstalled)) {
				InstallIAPPackage();
			}
		}

		@Override
		public void needUpgrade(final String url) {
			// Asks before installing or updating from url; the negative button does nothing. All
			// texts are string resources looked up by name.
			AlertDialog.Builder notifyDialog = new AlertDialog.Builder(MainActivity.this);
			notifyDialog.setTitle(AppUtility.getResourceIdentifier(UnityPlayer.currentActivity, "samsung_update_title", "string"))
					.setMessage(AppUtility.getResourceIdentifier(UnityPlayer.currentActivity, "samsung_update_message", "string"))
					.setCancelable(true)
					.setPositiveButton(AppUtility.getResourceIdentifier(UnityPlayer.currentActivity, "samsung_button_yes", "string"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MRGSSamsungBilling.installOrUpdateIAP(url);
						}
					})
					.setNegativeButton(AppUtility.getResourceIdentifier(UnityPlayer.currentActivity, "samsung_button_no", "string"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
		}
	}

	private void InstallIAPPackage()
	{
		// Prompt shown from initMRGS and SamsungIapListener; only the positive button starts the
		// install.
		AlertDialog.Builder notifyDialog = new AlertDialog.Builder(this);
		notifyDialog.setTitle(AppUtility.getResourceIdentifier(this, "samsung_install_title" , "string"))
				.setMessage(AppUtility.getResourceIdentifier(this, "samsung_install_message" , "string"))
				.setCancelable(true)
				.setPositiveButton(AppUtility.getResourceIdentifier(this, "samsung_button_yes" , "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MRGSSamsungBilling.installIAP();
					}
				})
				.setNegativeButton(AppUtility.getResourceIdentifier(this, "samsung_button_no" , "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.show();
	}

	//////////////////////////////////////////////////////////////////////
	// PHONE CALLS

	private CallInfoReceiver mCallInfoReceiver = new CallInfoReceiver();

	// GOOGLE PLAY GAMES

	// Client used to interact with Google APIs.
	private GameHelper						mHelper;

	// unity Save/restore implementation
	private GoogleGameSaver					mGoogleSaver;

	/* achievement and score */
	private final static String LEADERBOARD_ID = "YOUR_LEADERBOARD_ID";

	/**
	 * Preference file and key that hold the last Google account name for loadLastUser and
	 * saveLastUser.
	 */
	private final static String EVOLUTION_SHARED_PREFS = "evolution_shared_pref";
	private final static String KEY_LAST_USERNAME = "last_user_account";

	// Request code we use when invoking other Activities to complete the
	// operation.
        private static final int REQUEST_CONNECTED_OP = 2001;

	/**
	 * Set when a screen is requested before sign-in. Cleared once the screen is shown after
	 * sign-in, or by onChangeUser when the account changes.
	 */
	private boolean mPendingShowAchievements = false;
	private boolean mPendingShowLeaderboard = false;

	/**
	 * Achievement operations that can wait in mPendingAchOps until sign-in.
	 */
	private enum AchOperations {
		Unlock, Increment, Reset
	}

	private class AchOperationData {
		public AchOperations OpId;
		public String AchId;
	}

	/**
	 * Replayed in order and then cleared by doPendingAchOperations after a sign-in with an
	 * unchanged account.
	 */
	private ArrayList<AchOperationData> mPendingAchOps = new ArrayList<AchOperationData>();

	public void showAchievements() {
		Log.i(TAG, "showAchievements");
		// Without the Google helper nothing happens. When signed out, sign-in starts and the
		// screen opens later from onSignInSucceeded.
		if (mHelper != null) {
			if (mHelper.isSignedIn()) {
				doShowAchievements();
			} else {
				mHelper.beginUserInitiatedSignIn();
				mPendingShowAchievements = true;
			}
		}
	}

	public void showLeaderboard() {
		Log.i(TAG, "showLeaderboard");
		if (mHelper != null) {
			if (mHelper.isSignedIn()) {
				doShowLeaderboard();
			} else {
				mHelper.beginUserInitiatedSignIn();
				mPendingShowLeaderboard = true;
			}
		}
	}

	private void doShowAchievements() {
		Log.i(TAG, "doShowAchievements");
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Sign-in is checked again on the UI thread because it may have changed since the
				// request. The result comes back to onActivityResult under REQUEST_CONNECTED_OP.
				Log.i(TAG, "doShowAchievements.run()");
				try {
					if (mHelper != null && mHelper.isSignedIn()) {
						startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_CONNECTED_OP);
					}
				} catch (Throwable e) {
					Log.e(TAG, "doShowAchievements exception", e);
				}
			}
		});
	}

	private void doShowLeaderboard() {
		Log.i(TAG, "doShowLeaderboard");
		Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "doShowLeaderboard.run()");
				try {
					if (mHelper != null && mHelper.isSignedIn()) {
						startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), LEADERBOARD_ID), REQUEST_CONNECTED_OP);
					}
				} catch (Throwable e) {
					Log.e(TAG, "doShowLeaderboard exception", e);
				}
			}
		});
	}

	private void doInvokeAchOperation(AchOperations op, String ach) {
		if (mHelper == null) {
			return;
		}

		Log.i(TAG, "doInvokeAchOperation: " + op + ", achId: " + ach);

		// Increment adds one step, Reset sets the steps to 0, and Unlock unlocks at once.
		switch (op) {
			case Unlock:
				Games.Achievements.unlock(mHelper.getApiClient(), ach);
				break;
			case Increment:
				Games.Achievements.increment(mHelper.getApiClient(), ach, 1);
				break;
			case Reset:
				Games.Achievements.setSteps(mHelper.getApiClient(), ach, 0);
				break;
		}
	}

	private void doPendingAchOperations() {
		// Queued operations are issued first, then the list is cleared and the pending
		// achievements screen, if any, is opened.
		for (AchOperationData achOperationData : mPendingAchOps) {
			doInvokeAchOperation(achOperationData.OpId, achOperationData.AchId);
		}

		mPendingAchOps.clear();

		if (mPendingShowAchievements) {
			doShowAchievements();
			mPendingShowAchievements = false;
		}
	}

	private void doPendingLeaderboardOperations() {
		if (mPendingShowLeaderboard) {
			doShowLeaderboard();
			mPendingShowLeaderboard = false;
		}
	}

	/**
	 * Operations are sent while signed in. While the helper exists but is not signed in, they are
	 * queued for doPendingAchOperations to replay after sign-in.
	 */
	private void invokeAchOperation(AchOperations op, String ach) {
		if (mHelper != null && mHelper.isSignedIn()) {
			doInvokeAchOperation(op, ach);
		} else if (mHelper != null) {
			AchOperationData data = new AchOperationData();
			data.OpId = op;
			data.AchId = ach;
			mPendingAchOps.add(data);
		}
	}

	public void unlockAchievement(String ach) {
		Log.i(TAG, "unlockAchievement, id: " + ach);
		invokeAchOperation(AchOperations.Unlock, ach);
	}

	public void incrementAchievement(String ach) {
		Log.i(TAG, "incrementAchievement, id: " + ach);
		invokeAchOperation(AchOperations.Increment, ach);
	}

	public void resetAchievement(String ach) {
		Log.i(TAG, "resetAchievement, id: " + ach);
		invokeAchOperation(AchOperations.Reset, ach);
	}

	public void submitScore(long score) {
		Log.i(TAG, "submitScore");
		// Unlike achievements, a score sent while signed out or without the helper is dropped, not
		// queued.
		if (mHelper != null && mHelper.isSignedIn()) {
			Games.Leaderboards.submitScore(mHelper.getApiClient(), LEADERBOARD_ID, score);
		}
	}

	private class SupportTicketListener implements MRGSMyComSupport.TicketListener {
		@Override
		public void onTicketResponse(boolean hasAnswer) {
			// Only tickets with an answer reach Unity; other responses are ignored.
			if (hasAnswer) { // есть ответ поддержки
				unitySendMessage("IOSCallMyComSupportDidReceiveNotification", "");
			}
		}
	}
	
}
