package ch.soltelix.sense.sensing.detector;

/**
 * A detector that SensingChain starts and stops.
 */
public interface Detector {
    public void start();
    public void stop();
}
