/*
 * Base for motion triggers that wake the app when the device starts moving. It keeps one shared
 * static instance, a sensor manager and a single listener that subclasses notify through
 * onTrigger(). getDetector() builds that instance lazily. check() runs the polling watchdog only
 * when the device has been stationary and no biking or walking ended in the last 90 s.
 */
package ch.soltelix.sense.sensing.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.logging.Logging;

public abstract class MotionTrigger {
	private static final String TAG = MotionTrigger.class.getSimpleName();

	/**
	 * One instance is shared by every subclass's getDetector, and it is created at most once.
	 */
	protected static MotionTrigger mMotionTrigger = null;

	protected Context mContext;
	protected SensorManager mSensorManager;
	protected MotionTriggerListener mListener;

	protected MotionTrigger(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public abstract void arm();

	public abstract void disarm();

	public static MotionTrigger getDetector(Context ctx) {
		if (mMotionTrigger == null) {
			// While this flag is false, the polling trigger is always the one created.
			boolean useSignificantMotion = false;
			if (useSignificantMotion) {
				Logging.getDefaultLogger(ctx).info(TAG,
						"use SignificantMotionTrigger");
				mMotionTrigger = new SignificantMotionTrigger(ctx);
			} else {
				Logging.getDefaultLogger(ctx).info(TAG,
						"use MotionPollingTrigger");
				mMotionTrigger = new MotionPollingTrigger(ctx);
			}
		}

		return mMotionTrigger;
	}

	/**
	 * Returns true only on API 18 or later when a default significant-motion sensor exists.
	 */
	private static boolean useSignificantMotion(Context context) {
		boolean useSignificantMotion = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SensorManager sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			Sensor sigMotionSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
			if (sigMotionSensor != null) {
				useSignificantMotion = true;
			}
		}

		return useSignificantMotion;
	}

	/**
	 * Holds a single listener; a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void registerListener(MotionTriggerListener listener) {
		mListener = listener;
	}

	public static interface MotionTriggerListener {
		public void onTrigger();
	}

	/**
	 * Uses wall-clock time. For example, with now at 1000000 and the last biking stop at 950000
	 * the gap is 50000 < 90000, so the watchdog is skipped.
	 */
	public static void check(Context context) {
		if (SoltelixSenseStatus.isStationary(context)
				&& System.currentTimeMillis()
						- SoltelixSenseStatus.getLastBikingStopped(context) >= 1 * 90 * 1000
				&& System.currentTimeMillis()
						- SoltelixSenseStatus.getLastWalkingStopped(context) >= 1 * 90 * 1000) {
			MotionTrigger trigger = getDetector(context);
			if (trigger instanceof MotionPollingTrigger) {
				((MotionPollingTrigger) trigger).checkMotionPolling();
			}
		}
	}
}
