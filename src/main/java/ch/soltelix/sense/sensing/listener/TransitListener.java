/*
 * Single-method callback that receives a time value when transit is reported.
 */
package ch.soltelix.sense.sensing.listener;

public interface TransitListener {
	public void onTransit(long currenttime);
}
