package ch.srf.bewegt.listeners;

/**
 * implementation of this interface will always have to implement the two methods listed below to get the feedbacks of
 * a task
 */
public interface AdapterKantoneListener {

    /**
     * gets even called after the task is completed
     */
    void onTaskCompleted();

    /**
     * called as an error interrupted the task. Provides the related message.
     * @param errorMsg the related message to the occured error
     */
    void onShowError(String errorMsg);
}
