package ch.srf.bewegt.listeners;

/**
 * implementation of this interface will always have to implement the two methods listed below to get the feedbacks of
 * a task
 */
public interface AdapterGruppeListener {

    /**
     * gets even called after the task is completed
     * @param groupId the current groupId
     * @param active status of the task
     */
    void onTaskCompleted(int groupId, boolean active);

    /**
     * called as an error interrupted the task
     */
    void showError();
}
