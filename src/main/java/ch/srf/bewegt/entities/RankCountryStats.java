/*
 * Carries one entry of a ranking: the person, their region and gender, distance, rank and score.
 * Each value is written through a setter and read back through a getter, except date and
 * yearBirth. Those two have only setters, so nothing in this class reads them back.
 */
package ch.srf.bewegt.entities;

/**
 * Plain data holder for one person's ranking entry. Setters store values unchanged, with no
 * checks. Numbers start at 0 and the strings at null until set.
 */
public class RankCountryStats {

    private String name;
    private String kanton;
    private String gender;
    private long userId;
    private long distanceMeter;
    private long date;
    private long rank;
    private int yearBirth;
    private double score;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKanton() {
        return kanton;
    }

    public void setKanton(String kanton) {
        this.kanton = kanton;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getDistanceMeter() {
        return distanceMeter;
    }

    public void setDistanceMeter(long distanceMeter) {
        this.distanceMeter = distanceMeter;
    }

    /**
     * Write-only here, since no getter exists for date.
     */
    public void setDate(long date) {
        this.date = date;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    /**
     * Like date, yearBirth has no getter, so what is set here cannot be read through this class.
     */
    public void setYearBirth(int yearBirth) {
        this.yearBirth = yearBirth;
    }

    public double getScore() {
        return score;
    }

    /**
     * score is the only double field; it is kept without rounding, unlike the whole-number
     * distance and rank.
     */
    public void setScore(double score) {
        this.score = score;
    }
}
