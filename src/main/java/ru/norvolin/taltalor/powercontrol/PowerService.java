/*
 * Switches a board's power by holding the camera torch on for a set time, and judges the board's
 * state by whether it answers on the network. Control requests arrive as a permission-protected
 * broadcast carrying a PowerCtrlActionEnum ordinal. processRequest dispatches them by the current
 * state and starts on or off worker threads for transitions. Every state change goes through the
 * synchronized setCurrentState, which broadcasts the new state. A HandlerThread polls reachability
 * about every 500 ms and overwrites the state unless a transition is in progress.
 */
package ru.norvolin.taltalor.powercontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import taltalor.api.et.BackendException;
import taltalor.api.et.power.PowerController;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.power.EtPowerController;

public class PowerService  extends Service {
	private Context mContext;
	private Camera mCamera;
	private BroadcastReceiver mCtrlBr;

	private PowerController mPowerController;

	/**
	 * Read without the lock by processRequest and the poller, and written under the service lock;
	 * volatile keeps those reads current. Starting as DISABLED lets the start-up enable request in
	 * onCreate reach the disabled handler.
	 */
	private volatile PowerStatusActionEnum mCurStatus = PowerStatusActionEnum.DISABLED;

	/**
	 * Host probed by CheckNetAsyncTask; the URL below names the same host for the power
	 * controller, so both must change together.
	 */
	public static String MEAS_PLATFORM_ADDR = "192.168.42.42";
	public static String MEAS_PLATFORM_URL = "http://192.168.42.42:8081/";

	public static final String CTRL_BROADCAST = "ru.norvolin.taltalor.powercontrol.POWER_CTRL";
	public static final String PARAM_CTRL = "control";
	// only senders signed as this app may send the control broadcast
	public static final String CTRL_PERMISSION = "ru.norvolin.taltalor.powercontrol.permission.POWER_CTRL";

	public static final String STAT_BROADCAST = "ru.norvolin.taltalor.powercontrol.POWER_STAT";
	public static final String PARAM_STAT = "status";

	// update power status period, in msec
	private static final long POWER_STATUS_UPDATE_INTERVAL = 500;
	// check board wait interval
	private static final int POWER_STATUS_WAIT_INTERVAL = 200;
	// runs the periodic status check off the main thread, as it waits for the network
	private Handler mUpdateStatusHandler;

	public static final String TAG = PowerService.class.getName();

	/**
	 * Timings in ms. A power-on push holds the torch 4000 ms, then the board gets 12000 ms before
	 * a 2000 ms reachability budget, about 18 s in all.
	 */
	public static int PUSH_BUTTON_ON_MSEC = 4000;
	public static int PUSH_BUTTON_OFF_MSEC = 4000;
	public static int BOARD_ENABLING_PRE_WAITING_MSEC = 12000;
	public static int BOARD_ENABLING_WAITING_MSEC = 2000;
	public static int BOARD_DISABLING_GRACEFULLY_PREWAITING_MSEC = 8000;
	public static int BOARD_DISABLING_UNGRACEFULLY_PREWAITING_MSEC = 2000;
	public static int BOARD_CHECK_WAITING_MSEC = 2000;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// If the URL is malformed, mPowerController stays null; gracefulShutdown then fails at
		// once, so off requests fall back to the torch push.
		try {
			URL serverURL = new URL(MEAS_PLATFORM_URL);
			KlishttpdURLConnection klishConnection = new KlishttpdURLConnection(serverURL);
			mPowerController = new EtPowerController(klishConnection);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Graceful shutdown impossible. PowerController failed to start.");
			e.printStackTrace();
		}
		mContext = this;
		mCamera = getCamera();

		// Receives power control requests
		mCtrlBr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PowerCtrlActionEnum ctrlAct = null;
				int ctrlActIndex = intent.getIntExtra(PARAM_CTRL, -1);
				PowerCtrlActionEnum[] ctrlActs = PowerCtrlActionEnum.values();
				// A missing extra yields -1, and out-of-range indexes are dropped with no reply.
				if(ctrlActIndex >= 0 && ctrlActIndex < ctrlActs.length) {
					ctrlAct = ctrlActs[ctrlActIndex];
					processRequest(context, ctrlAct);
				}
			}
		};

		// Registers the receiver for the control broadcast, from holders of CTRL_PERMISSION only.
		IntentFilter intFilt = new IntentFilter(CTRL_BROADCAST);
		registerReceiver(mCtrlBr, intFilt, CTRL_PERMISSION, null);

		// Blocks onCreate for the check. An unreachable board triggers a power-on through the
		// normal request path, which starts OnRunnable because the state is still DISABLED.
		if (!isBoardReachable(BOARD_CHECK_WAITING_MSEC)) {
			processRequest(this, PowerCtrlActionEnum.SET_POWER_ENABLE);
		} else {
			mCurStatus = PowerStatusActionEnum.ENABLED;
		}
		HandlerThread updateStatusThread = new HandlerThread(TAG);
		updateStatusThread.start();
		mUpdateStatusHandler = new Handler(updateStatusThread.getLooper());
		mUpdateStatusHandler.postDelayed(new UpdateStatusRunnable(), POWER_STATUS_UPDATE_INTERVAL);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver(mCtrlBr);
		// Quitting the looper stops the self-rescheduling poll; releasing the camera frees it for
		// other apps.
		mUpdateStatusHandler.getLooper().quit();
		if (mCamera != null) {
			mCamera.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "OnBind");
		return new Binder();
	}

	private void updateCurrentState() {
		Log.d(TAG, "Broadcast current state: " + mCurStatus.toString());
		Intent intentAns = new Intent(STAT_BROADCAST);
		// Sends the ordinal, not the name, so reordering PowerStatusActionEnum changes the values
		// sent.
		intentAns.putExtra(PARAM_STAT, mCurStatus.ordinal());
		sendBroadcast(intentAns);
	}

	private boolean gracefulShutdown() {
		// Returns true only when powerOff succeeds and the board then stops answering; it gets
		// 8000 ms before a 2000 ms check. A null controller, a BackendException or a
		// still-reachable board yields false.
		if (mPowerController != null) {
			try {
				mPowerController.powerOff();
				if (!isBoardReachable(BOARD_CHECK_WAITING_MSEC, BOARD_DISABLING_GRACEFULLY_PREWAITING_MSEC)) {
					return true;
				}
			} catch (BackendException e) {
				Log.e(TAG, "Graceful shutdown failed.");
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean ungracefulShutdown() {
		// Holds the torch 4000 ms, then waits 2000 ms before a 2000 ms check; returns true once
		// the board no longer answers.
		pushPowerButton(PUSH_BUTTON_OFF_MSEC);
		if (!isBoardReachable(BOARD_CHECK_WAITING_MSEC, BOARD_DISABLING_UNGRACEFULLY_PREWAITING_MSEC)) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized on the service, so state writes from worker threads, the receiver and the
	 * poller are serialized, and each broadcast carries the state just set.
	 */
	public synchronized void setCurrentState(PowerStatusActionEnum a_CurrentStat) {
		Log.d(TAG,"sendAnswer0");
		mCurStatus = a_CurrentStat;
		updateCurrentState();
		Log.d(TAG,"sendAnswer: status = " +  mCurStatus);
	}

	private Camera getCamera()
	{   
		Camera camera = null;
		try {
			// Camera.open throws RuntimeException when the camera is busy or unavailable and
			// returns null without a back-facing camera; both cases end as null, and the torch
			// helpers then do nothing.
			camera = Camera.open();

		} catch (RuntimeException e){
			Log.e(TAG, "Camera Error. Failed to Open. Error: "+e.getMessage());
		}   

		return camera;
	}

	private void turnOnFlash(Camera camera)
	{   
		Log.d(TAG,"turnOn");
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
		}
	}

	private void turnOffFlash(Camera camera){
		Log.d(TAG,"turnOff");
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
		}
	}

	// pushes power button; msec - push duration in milliseconds
	private void pushPowerButton(int msec) {
		// wait releases the service monitor during the push, so setCurrentState and the poller are
		// not held up for its length.
		turnOnFlash(mCamera);
		try{
			synchronized(this) {
				wait(msec);	
			}
		}
		catch(InterruptedException ie){
			Log.d(TAG,"Ex");
		}
		turnOffFlash(mCamera);
	}

	
	private boolean isBoardReachable(int waitTime) {
		// A fresh task each time, since an AsyncTask can execute only once.
		return new CheckNetAsyncTask(this, waitTime).getResultSync();
	}

	private boolean isBoardReachable(int waitTime, int preWaitTime) {
		return new CheckNetAsyncTask(this, waitTime, preWaitTime).getResultSync();
	}

	private class OnRunnable implements Runnable {
		public void run() {
			// ENABLING is set first so the poller leaves the state alone while the board boots;
			// the final ENABLED or ERROR lifts that guard.
			setCurrentState(PowerStatusActionEnum.ENABLING);
			pushPowerButton(PUSH_BUTTON_ON_MSEC);
			if (isBoardReachable(BOARD_ENABLING_WAITING_MSEC, BOARD_ENABLING_PRE_WAITING_MSEC)) {
				setCurrentState(PowerStatusActionEnum.ENABLED);
			} else {
				setCurrentState(PowerStatusActionEnum.ERROR);
			}
		}
	}

	private class OffRunnable implements Runnable {
		public void run() {
			setCurrentState(PowerStatusActionEnum.DISABLING);
			if (gracefulShutdown()) {
				setCurrentState(PowerStatusActionEnum.GRACEFULLY_DISABLED);
				Log.d(TAG, "Gracefully shutdown");
			} else if (ungracefulShutdown()) {
				setCurrentState(PowerStatusActionEnum.UNGRACEFULLY_DISABLED);
				Log.d(TAG, "Ungracefully shutdown");
			} else {
				setCurrentState(PowerStatusActionEnum.ERROR);
				Log.e(TAG, "Error state");
			}
		}
	}

	/**
	 * Any change request during a transition sets ERROR. The running worker later overwrites it
	 * with its own result, and the poller may replace it before then.
	 */
	private void currStateIsEnabling(Context context, PowerCtrlActionEnum req) {
		if (req == PowerCtrlActionEnum.GET_POWER) {
			updateCurrentState();
		}
		else {
			setCurrentState(PowerStatusActionEnum.ERROR);
		}
	}

	private void currStateIsDisabling(Context context, PowerCtrlActionEnum req) {
		if (req == PowerCtrlActionEnum.GET_POWER) {
			updateCurrentState();
		}
		else {
			setCurrentState(PowerStatusActionEnum.ERROR);
		}
	}

	private void currStateIsDisabled(Context context, PowerCtrlActionEnum req) {
		// Starts the power-on worker; SET_POWER_DISABLE gets no action and no broadcast in this
		// state.
		if (req == PowerCtrlActionEnum.SET_POWER_ENABLE) {
			Thread onThread = new Thread(new OnRunnable());
			onThread.start();
		}

		if (req == PowerCtrlActionEnum.GET_POWER) {
			updateCurrentState();
		}
	}

	private void currStateIsEnabled(Context context, PowerCtrlActionEnum req) {
		if (req == PowerCtrlActionEnum.SET_POWER_DISABLE) {
			Thread offThread = new Thread(new OffRunnable());
			offThread.start();
		}

		if (req == PowerCtrlActionEnum.GET_POWER) {
			updateCurrentState();
		}
	}

	private void currStateIsError(Context context, PowerCtrlActionEnum req) {
		// Only a status query leaves ERROR: it broadcasts UNDEFINED, blocks the caller for up to
		// 2000 ms and settles on ENABLED or DISABLED. Change requests are ignored.
		if (req == PowerCtrlActionEnum.GET_POWER) {
			setCurrentState(PowerStatusActionEnum.UNDEFINED);
			if (isBoardReachable(BOARD_CHECK_WAITING_MSEC)) {
				setCurrentState(PowerStatusActionEnum.ENABLED);
			} else {
				setCurrentState(PowerStatusActionEnum.DISABLED);
			}
		}
	}

	private void processRequest(Context context, PowerCtrlActionEnum req){
		Log.d(TAG,"Process Request");
		// Without a camera flash, each request first forces ERROR. The switch below then sends it
		// to the error handler, where only GET_POWER acts.
		boolean hasFlash = context.getApplicationContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (!hasFlash) {
			Log.d(TAG,"NO CAMERA "+mCurStatus);
			setCurrentState(PowerStatusActionEnum.ERROR);
		}
		switch(mCurStatus) {
			case ENABLED:
				currStateIsEnabled(context, req);
				break;
			case GRACEFULLY_DISABLED:
			case UNGRACEFULLY_DISABLED:
			case DISABLED:
				currStateIsDisabled(context, req);
				break;
			case DISABLING:
				currStateIsDisabling(context, req);
				break;
			case ENABLING:
				currStateIsEnabling(context, req);
				break;
			case ERROR:
				currStateIsError(context, req);
				break;
			// UNDEFINED lands here and is treated like ERROR.
			default:
				currStateIsError(context, req);
		}
	}

	private class UpdateStatusRunnable implements Runnable {
		public void run() {
			if (mContext != null) {
				long startedAt = System.currentTimeMillis();
				CheckNetAsyncTask checkNetAsyncTask = new CheckNetAsyncTask(mContext, POWER_STATUS_WAIT_INTERVAL);
				PowerStatusActionEnum powerStatus;
				// With a 200 ms budget, no answer in that time counts as DISABLED.
				if (checkNetAsyncTask.getResultSync()) {
					powerStatus = PowerStatusActionEnum.ENABLED;
				} else {
					powerStatus = PowerStatusActionEnum.DISABLED;
				}
				Log.d(TAG, String.format("Current status: %s, received status: %s",
						mCurStatus.toString(), powerStatus.toString()));
				// checks and sets under the lock of setCurrentState, so an on or off worker's state stays
				synchronized (PowerService.this) {
					// GRACEFULLY_DISABLED or UNGRACEFULLY_DISABLED differs from the polled
					// DISABLED, so the next poll replaces it; ERROR is likewise replaced by the
					// polled result.
					if (mCurStatus != PowerStatusActionEnum.DISABLING
							&& mCurStatus != PowerStatusActionEnum.ENABLING
							&& mCurStatus != powerStatus) {
						Log.d(TAG, "Set current status to " + powerStatus.toString());
						setCurrentState(powerStatus);
					}
				}

				// Keeps polls about 500 ms apart from start to start: a check taking 320 ms gives
				// a 180 ms delay, and one taking 700 ms gives 0.
				long delay = POWER_STATUS_UPDATE_INTERVAL - (System.currentTimeMillis() - startedAt);
				mUpdateStatusHandler.postDelayed(new UpdateStatusRunnable(), delay > 0 ? delay : 0);
			}
		}
	}
}
