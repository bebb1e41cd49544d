/*
 * Tests whether the host in PowerService.MEAS_PLATFORM_ADDR answers within a time budget. It
 * returns the answer either as the AsyncTask result or synchronously through getResultSync. An
 * optional pre-wait runs in onPreExecute before the background check starts. getResultSync calls
 * execute, so each instance serves one check only.
 */
package ru.norvolin.taltalor.powercontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class CheckNetAsyncTask extends AsyncTask<Void,Void,Boolean> {
	private Context mContext;

	/**
	 * Total budget for reachability attempts, spread across retries when the network call throws.
	 */
	private int mWaitTime; // in msec
	private int mPreWaitTime = 0; // in msec

	public CheckNetAsyncTask(Context a_Context, int a_DelaymSec) {
		mContext = a_Context;
		mWaitTime = a_DelaymSec;
	}

	public CheckNetAsyncTask(Context a_Context, int a_DelaymSec, int a_PrewaitmSec) {
		mContext = a_Context;
		mWaitTime = a_DelaymSec;
		mPreWaitTime = a_PrewaitmSec;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the thread that calls execute, so a pre-wait blocks that caller before the check
		// is queued. wait needs the monitor held, hence the synchronized block.
		if (mPreWaitTime != 0) {
			try {
				synchronized(this) {
					wait(mPreWaitTime);
				}
			} catch (InterruptedException ie) {
				Log.d(PowerService.TAG, "WaitInterrupted");
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... a_Params) {

		boolean isRechable = false;
		InetAddress in = null;
		int waitDelayTime = mWaitTime;

		try {
			in = InetAddress.getByName(PowerService.MEAS_PLATFORM_ADDR);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}

		// Example with a 2000 ms budget: a first IOException waits 1 s and retries with 1000; a
		// second drops the budget to 0, the loop ends and false is returned. Any completed call,
		// true or false, sets the budget to 0 and stops at once.
		do {
			try {
				isRechable = in.isReachable(waitDelayTime);
				waitDelayTime = 0;
			} catch (IOException e) {
				Log.d(PowerService.TAG, "Network exception");
				e.printStackTrace();
				try {
					synchronized(this) {
						wait(1000);
						waitDelayTime = waitDelayTime - 1000;
					}
				} catch (InterruptedException ie) {
					Log.d(PowerService.TAG, "WaitInterrupted");
				}
			}
		} while(waitDelayTime > 0);
		
		if(!isRechable) {
			Log.d(PowerService.TAG, "Network is unreachable");
			return false;
		} else {
			Log.d(PowerService.TAG, "Network is Ok");
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d(PowerService.TAG, "Result: " + result);
		if(result) {
		}
	}

	/**
	 * Blocks the caller until doInBackground finishes; interruption or cancellation returns false.
	 */
	public Boolean getResultSync() {
		boolean stat = false;

		execute();
		// retries the result after a pause when the task failed
		while (true) {
			try{
				stat = get();
				break;
			} catch (InterruptedException ie) {
				break;
			} catch (CancellationException ce) {
				break;
			} catch (ExecutionException ee) {
				try {
					synchronized(this) {
						wait(1000);
					}
				} catch (InterruptedException ie) {
					Log.d(PowerService.TAG, "Ex");
				}
			}
		}
		return stat;
	}
}
