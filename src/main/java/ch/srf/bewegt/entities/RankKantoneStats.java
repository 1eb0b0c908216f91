/*
 * Holds one row of a kanton ranking as plain fields, each with its own getter and setter and no
 * checks or derived values. The caller must set each field separately; unset numbers read 0 and
 * kanton reads null.
 */
package ch.srf.bewegt.entities;

public class RankKantoneStats {

    private String kanton;
    private long distanceMeter;
    private long date;
    /**
     * Kept exactly as given; nothing here orders rows by rank or by score.
     */
    private long rank;
    private long no_users;
    private long admin;
    private double score;
    
    public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getKanton() {
        return kanton;
    }

    public void setKanton(String kanton) {
        this.kanton = kanton;
    }

    public long getDistanceMeter() {
        return distanceMeter;
    }

    public void setDistanceMeter(long distanceMeter) {
        this.distanceMeter = distanceMeter;
    }

    public long getDate() {
        return date;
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

    public long getNo_users() {
        return no_users;
    }

    public void setNo_users(long no_users) {
        this.no_users = no_users;
    }

    public long getAdmin() {
        return admin;
    }

    public void setAdmin(long admin) {
        this.admin = admin;
    }
}
