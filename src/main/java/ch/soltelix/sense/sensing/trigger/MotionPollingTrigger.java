/*
 * Detects motion by polling the accelerometer in short bursts while the device is still. arm()
 * sets a wake-up alarm 30 s ahead that broadcasts to MotionPollingAlarmReceiver, and
 * startSensing() begins a burst on a private handler thread by taking a partial wake lock and
 * registering for accelerometer events. onSensorChanged() collects magnitudes and, once more than
 * 100 samples have arrived, compares their standard deviation with 0.5. It then either notifies
 * the listener or re-arms for another burst, and ends the burst. The held wake lock doubles as the
 * "burst in progress" flag shared by startSensing, stopSensing and the checkMotionPolling
 * watchdog.
 */
package ch.soltelix.sense.sensing.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.receiver.MotionPollingAlarmReceiver;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.soltelix.sense.sensing.detector.CircularBuffer;

public class MotionPollingTrigger extends MotionTrigger implements
		SensorEventListener {
	private static final String TAG = MotionPollingTrigger.class
			.getSimpleName();

	/**
	 * Holds the magnitudes whose moving standard deviation decides the outcome; it is reset at the
	 * start of each burst.
	 */
	private CircularBuffer mStdBuffer = new CircularBuffer(100);

	/**
	 * Counts the events of the current burst and is zeroed when the accelerometer is registered.
	 */
	private int mSamples;

	public MotionPollingTrigger(Context context) {
		super(context);
		mAlarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, MotionPollingAlarmReceiver.class);
		// The cancel() in arm() and disarm() matches this same PendingIntent, so there is at most
		// one pending alarm.
		mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		HandlerThread thread = new HandlerThread(this.getClass()
				.getSimpleName());
		thread.start();
		// Both the startSensing runnable and the sensor callbacks (registered with this handler)
		// run on this one thread.
		mHandler = new Handler(thread.getLooper());
		mStartedSensing = 0;
	}

	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmPendingIntent;
	private Handler mHandler;
	private long mStartedSensing;
	/**
	 * This is initialised after the superclass constructor has set mContext. Being held also marks
	 * a burst in progress.
	 */
	private final PowerManager.WakeLock mWakeLock = ((PowerManager) mContext
			.getSystemService(Context.POWER_SERVICE)).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK, "MotionPollingDetector");

	@Override
	public void arm() {
		Logging.getDefaultLogger(mContext).info(TAG, "arm()");
		// Cancelling first means that re-arming never leaves an earlier alarm pending alongside
		// the new one.
		mAlarmManager.cancel(mAlarmPendingIntent);
		// ELAPSED_REALTIME_WAKEUP fires even while the device sleeps; 30 * 1000 puts it 30000 ms
		// from now.
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 30 * 1000, mAlarmPendingIntent);
	}

	@Override
	public void disarm() {
		Logging.getDefaultLogger(mContext).info(TAG, "disarm()");
		mAlarmManager.cancel(mAlarmPendingIntent);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mSamples++;
		// This is the acceleration vector length, independent of orientation; for example (3, 4,
		// 0) gives 5 and (0, 0, 9.81) gives 9.81.
		double mag = Math.sqrt(event.values[0] * event.values[0]
				+ event.values[1] * event.values[1] + event.values[2]
				* event.values[2]);

		mStdBuffer.put(mag);
		// The first 100 samples only fill the buffer, so evaluation happens on the 101st event.
		// stopSensing then unregisters, so a burst is judged once.
		if (mSamples > 100) {
			boolean significantMotion = false;
			double movStd = mStdBuffer.getStd();
			Logging.getDefaultLogger(mContext).info(TAG,
					"moving std: " + movStd);

			// For example, a movStd of 0.8 triggers the listener, while 0.2 leads to re-arming.
			if (movStd > 0.5) {
				Logging.getDefaultLogger(mContext).info(TAG,
						"significant motion detected.");
				if (mListener != null)
					mListener.onTrigger();
				significantMotion = true;
			}

			// After motion is detected no alarm is set, so polling stays off until arm() is called
			// again.
			if (!significantMotion) {
				arm();
			}
			stopSensing();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The work runs on the handler thread. If the wake lock is already held a burst is running and
	 * the call does nothing.
	 */
	public void startSensing() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Logging.getDefaultLogger(mContext).info(TAG, "startSensing");
				long now = SystemClock.elapsedRealtime();
				if (!mWakeLock.isHeld()) {
					Logging.getDefaultLogger(mContext).info(
							TAG,
							"acquire wakelock and register accelerometer.");
					mWakeLock.acquire();

					mStdBuffer.reset();

					Sensor accSensor = mSensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

					// SENSOR_DELAY_GAME gives a fast sample rate, so the 100-sample window fills
					// quickly.
					mSensorManager.registerListener(
							MotionPollingTrigger.this, accSensor,
							SensorManager.SENSOR_DELAY_GAME, mHandler);
					mSamples = 0;
					mStartedSensing = now;

				}
			}
		});

	}

	/**
	 * It is synchronized and guarded by isHeld(), so repeated calls from onSensorChanged and the
	 * watchdog unregister and release only once.
	 */
	synchronized private void stopSensing() {
		Logging.getDefaultLogger(mContext).info(TAG, "stopSensing");
		if (mWakeLock.isHeld()) {
			Logging.getDefaultLogger(mContext).info(TAG,
					"unregister accelerometer and release wakelock");
			mSensorManager.unregisterListener(MotionPollingTrigger.this);
			mWakeLock.release();
		}
	}

	/**
	 * Watchdog: bursts should start about every 30 s while still. If the last one began more than
	 * 60000 ms ago (e.g. started 100000, now 165000 → 65000), it logs, stops SoltelixSenseService
	 * and ends any burst.
	 */
	public void checkMotionPolling() {
		long now = SystemClock.elapsedRealtime();
		/*
		 * check whether polling has stalled
		 */
		if (now - mStartedSensing > 1 * 60 * 1000) {
			Storage.getStorage(mContext).logError(
					TAG,
					"started polling " + (now - mStartedSensing)
							+ " ms ago. Restart SoltelixSenseService.");
			Logging.getDefaultLogger(mContext).info(
					TAG,
					"started polling %d ms ago. Restart SoltelixSenseService.",
					(now - mStartedSensing));

			Intent intent = new Intent(mContext, SoltelixSenseService.class);
			mContext.stopService(intent);
			stopSensing();
		}

	}

	/**
	 * Shares the static instance with MotionTrigger. The cast holds because
	 * MotionTrigger.getDetector only creates a MotionPollingTrigger while its local flag is false.
	 */
	public static MotionPollingTrigger getDetector(Context context) {
		if (mMotionTrigger == null) {
			mMotionTrigger = new MotionPollingTrigger(context);
		}

		return (MotionPollingTrigger) mMotionTrigger;
	}
}
