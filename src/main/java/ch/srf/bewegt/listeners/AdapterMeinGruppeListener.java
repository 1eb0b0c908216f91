package ch.srf.bewegt.listeners;

import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.entities.RankGruppeStats;

import java.util.ArrayList;

/**
 * implementation of this interface will always have to implement the two methods listed below to get the feedbacks of
 * a task
 */
public interface AdapterMeinGruppeListener {

    /**
     * gets even called after the task is completed
     * @param myStatsWithoutId the returned group stats
     * @param kantonStats the returned kanton stats
     */
    void onTaskCompleted(RankGruppeStats myStatsWithoutId, ArrayList<RankCountryStats> kantonStats);

    /**
     * called as an error interrupted the task
     */
    void showRequestError();
}
