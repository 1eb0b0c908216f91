package eth.srf.ch.srfmobile.listeners;

/**
 * implementation of this interface will always have to implement the method listed below to get the feedback of
 * a task
 */
public interface RefreshFavListener {

    /**
     * interact with the related fragment to trigger a reload
     */
    void onRefresh();
}
