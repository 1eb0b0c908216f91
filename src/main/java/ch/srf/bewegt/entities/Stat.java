package ch.srf.bewegt.entities;

/**
 * Plain data holder for the stats of the logged-in user: name, canton, date, timestamp, user id
 * and the total and today scores. Setters store values unchanged, with no checks. Numbers start
 * at 0, the rest at null until set.
 */
public class Stat {

    private String vorname;
    private String kanton;
    private long time;
    private long ts;
    private long userId;
    private Score totalScore;
    private Score todayScore;

    public String getVorname() {
        return vorname;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    public String getKanton() {
        return kanton;
    }

    public void setKanton(String kanton) {
        this.kanton = kanton;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Score getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(Score totalScore) {
        this.totalScore = totalScore;
    }

    public Score getTodayScore() {
        return todayScore;
    }

    public void setTodayScore(Score todayScore) {
        this.todayScore = todayScore;
    }
}
