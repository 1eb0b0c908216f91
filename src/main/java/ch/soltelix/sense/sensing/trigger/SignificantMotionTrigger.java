/*
 * Motion trigger backed by the platform significant-motion sensor. arm() requests a one-shot
 * trigger, whose callback forwards to the registered listener, and disarm() cancels it.
 */
package ch.soltelix.sense.sensing.trigger;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import ch.soltelix.sense.logging.Logging;

@TargetApi(18)
public class SignificantMotionTrigger extends MotionTrigger {
	private static final String TAG = SignificantMotionTrigger.class
			.getSimpleName();

	/**
	 * Trigger sensors disable themselves after firing once, so arm() must be called again to
	 * detect the next motion.
	 */
	private TriggerEventListener mTriggerEventListener = new TriggerEventListener() {
		@Override
		public void onTrigger(TriggerEvent event) {
			if (mListener != null)
				mListener.onTrigger();
		}
	};
	private Sensor mSignificantMotionSensor;

	public SignificantMotionTrigger(Context context) {
		super(context);
	}

	@Override
	public void arm() {
		Logging.getDefaultLogger(mContext).info(TAG, "arm()");
		// The sensor is looked up on each arm, and disarm() cancels using this stored reference.
		mSignificantMotionSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		mSensorManager.requestTriggerSensor(mTriggerEventListener,
				mSignificantMotionSensor);
	}

	@Override
	public void disarm() {
		mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSignificantMotionSensor);
	}

}
