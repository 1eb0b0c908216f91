/*
 * A group entry is filled in several places: SQLiteController keeps only groupId and name, and
 * GruppeFragment shows rank, name, info, admin and distanceMeter for the saved group.
 */
package ch.srf.bewegt.entities;

/**
 * Plain data holder for one group's ranking entry. Setters store values unchanged, with no checks.
 * Numbers start at 0, privat at false and the strings at null until set.
 */
public class RankGruppeStats {

    private String name;
    private String info;
    private String secret;
    /**
     * The key SQLiteController saves and looks up favourite groups by, together with the name.
     */
    private long groupId;
    private long distanceMeter;
    /**
     * There is no getter, so date and privat can be set but not read back through this class.
     */
    private long date;
    /**
     * GruppeFragment shows it before the name, so rank 3 reads "3. " followed by the parsed name.
     */
    private long rank;
    /**
     * GruppeFragment passes it through convertMeterToKm after the average sign, so it is read as
     * meters there.
     */
    private long admin;
    private double score;
    private boolean privat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getDistanceMeter() {
        return distanceMeter;
    }

    public void setDistanceMeter(long distanceMeter) {
        this.distanceMeter = distanceMeter;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public long getAdmin() {
        return admin;
    }

    public void setAdmin(long admin) {
        this.admin = admin;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setPrivat(boolean privat) {
        this.privat = privat;
    }
}
