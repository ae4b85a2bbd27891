/*
 * Fills the database with demo measurements once, in the background, and tells MainActivity when
 * it is done. The constructor opens the database and builds a demo-mode SettingService and a
 * MedicalRecordDao on it. startProcessDemo starts a worker thread that, holding the class lock,
 * creates data only when no Ear-type record is stored. The worker then posts FINISH_CREATE to a
 * handler on the calling thread, which calls MainActivity.afterUpdatedDemoData. The static flag
 * keeps a second run from starting while one is in progress.
 */
package com.velveria.tdlink.grx_ctm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import java.util.List;

public class ProcessDemo {
	public static final int MESSAGE_STATE_FINISH_CREATE = 1;
	public static final int MESSAGE_STATE_FINISH_IMPORT = 2;
	/**
	 * Shared by all instances; true from the moment a worker enters run() until it finishes or is
	 * interrupted during its delay.
	 */
	public static boolean sCreateDemoThreadStarted = false;
	public static final String START_BY_ALARM_RECEIVER = "START_BY_ALARM_RECEIVER";
	private Context mContext;
	private SettingService mSettingService;
	private CreateDemoThread mCreateDemoThread;
	private CreateDemoHandler mCreateDemoHandler;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;

	private MedicalRecordDao mMedicalRecordDao;

	public ProcessDemo(Context context) {
		mContext = context;
		setInstance(mContext);
	}

	private void setInstance(Context context) {
		mContext = context;
		mDbHelper = DbHelper.getDbHelper(context);
		mDb = mDbHelper.openDb();
		boolean isDemo = true;
		mSettingService = SettingService.newInstance(mDb, isDemo);
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	public void startProcessDemo() {
		// The static flag is only set once the thread runs. run() checks and sets it under one
		// lock, so a second thread started in that gap waits, and then finds the demo data made.
		if (!sCreateDemoThreadStarted) {
			mCreateDemoThread = new CreateDemoThread(mContext);
			// Created without a looper, so it binds to the calling thread's looper; that thread
			// must have one, and the context must be a MainActivity for the cast in
			// afterCreateDemo.
			mCreateDemoHandler = new CreateDemoHandler(mContext);
			mCreateDemoThread.start();
		}
	}

	public void stopProcessDemo() {
		// Only interrupts; a thread still in its first delay then makes no data. The flag stays
		// true until run() ends.
		if (sCreateDemoThreadStarted) {
			if (mCreateDemoThread != null) {
				if (mCreateDemoThread.isAlive()) {
					mCreateDemoThread.interrupt();
					mCreateDemoThread = null;
				}
			}
		}
	}

	private class CreateDemoThread extends Thread {
		private Context mContext;

		public CreateDemoThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			synchronized (ProcessDemo.class) {
				if (!sCreateDemoThreadStarted) {
					sCreateDemoThreadStarted = true;

					// delay 1 millisecond
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						sCreateDemoThreadStarted = false;
						return;
					} catch (Exception e) {
					}

					// create demo data
					if (needCreateDemo()) {
						createDemoData(mContext);
					}

					try {
						// Sent even when no data was needed, so MainActivity is notified after
						// every completed run.
						mCreateDemoHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_CREATE);
					} catch (Exception e) {
					}

					sCreateDemoThreadStarted = false;
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private static final class CreateDemoHandler extends Handler {
		private Context mContext;

		public CreateDemoHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != msg && mContext != null) {
				switch (msg.what) {
					case MESSAGE_STATE_FINISH_CREATE:
						afterCreateDemo();
						break;
				}
			}
		}

		public void afterCreateDemo() {
			MainActivity activity = (MainActivity) mContext;
			activity.afterUpdatedDemoData();
		}
	}

	private void createDemoData(Context context) {
		mSettingService.createDemoData(context);
	}

	public void clearDemoData(Context context) {
		// The stored DEMO_MODE value is read as text, defaulting to false; only a value equal to
		// true, ignoring case, counts as demo mode.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString()).booleanValue();
		mSettingService.clearDemoData(context, isDemo);
	}

	/**
	 * True when the latest-record query for the Ear measurement type returns an empty list, so
	 * demo data is made only when no such record is stored.
	 */
	private boolean needCreateDemo() {
		List<MedicalRecord> list = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(String.valueOf(PCLinkLibraryEnum.MeasurementType.Ear.getValue()), true);
		return list.size() == 0;
	}
}
