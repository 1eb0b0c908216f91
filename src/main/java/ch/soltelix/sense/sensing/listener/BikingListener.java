/*
 * Callback that receives the start and stop times of a finished biking period.
 */
package ch.soltelix.sense.sensing.listener;

public interface BikingListener {
    public void onStoppedBiking(long starttime, long stoptime);
}
