package ch.srf.bewegt.listeners;

/**
 * implementation of this interface will always have to implement the two methods to get correct feedbacks
 */
public interface AdapterFavoritenListener {

    /**
     * gets even called after the task is completed
     */
    void onTaskCompleted();

    /**
     * called as an error interrupted the task
     */
    void showError();
}
