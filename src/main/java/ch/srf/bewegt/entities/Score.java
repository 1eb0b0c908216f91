/*
 * Carries distance totals and averages for the user, the kanton and the country, together with a
 * kanton score and a user score. Every field is independent and has its own plain getter and
 * setter. No value is computed from another here, so the caller must supply averages and scores,
 * and any field left unset reads 0.
 */
package ch.srf.bewegt.entities;

public class Score {
	
	private long countryAvgDistance;
	private long countryDistance;
	private long kantonAvgDistance;
	private long userDistance;
	/**
	 * The two scores are doubles while every distance is a long, so the distances hold whole
	 * numbers only.
	 */
	private double kantonScore;
	private double userScore;
	
	public double getKantonScore() {
		return kantonScore;
	}
	
	public void setKantonScore(double kantonScore) {
		this.kantonScore = kantonScore;
	}
	
	public double getUserScore() {
		return userScore;
	}
	
	public void setUserScore(double userScore) {
		this.userScore = userScore;
	}
	
	public long getCountryAvgDistance() {
		return countryAvgDistance;
	}
	
	public void setCountryAvgDistance(long countryAvgDistance) {
		this.countryAvgDistance = countryAvgDistance;
	}
	
	public long getKantonAvgDistance() {
		return kantonAvgDistance;
	}
	
	public void setKantonAvgDistance(long kantonAvgDistance) {
		this.kantonAvgDistance = kantonAvgDistance;
	}
	
	public long getUserDistance() {
		return userDistance;
	}
	
	public void setUserDistance(long userDistance) {
		this.userDistance = userDistance;
	}
	
	public long getCountryDistance() {
		return countryDistance;
	}
	
	public void setCountryDistance(long countryDistance) {
		this.countryDistance = countryDistance;
	}

}
