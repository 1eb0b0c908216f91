package ch.srf.bewegt.listeners;

/**
 * implementation of this interface will always have to implement the two methods listed below to get the feedbacks of
 * a task
 */
public interface AdapterSchweizListener {

    /**
     * Returns the status after the async task has been finished.
     * @param page current paging position
     * @param hasMoreItems if there are more items to load
     */
    void onTaskCompleted(int page, boolean hasMoreItems);

    /**
     * called as an error interrupted the task. Provides the related message.
     * @param errorMsg the related message to the occured error
     */
    void onShowError(String errorMsg);
}
