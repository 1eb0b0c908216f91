package ch.srf.bewegt.listeners;

import ch.srf.bewegt.entities.Stat;

/**
 * implementation of this interface will always have to implement the two methods listed below to get the feedbacks of
 * a task
 */
public interface AktivitatListener {

    /**
     * after successfully loading the contents
     * @param stats the selected stats
     * @param nullResult boolean value to trigger a reload
     */
    void drawScreen(Stat stats, boolean nullResult);

    /**
     * called as an error interrupted the task
     */
    void showError();
}
