package ch.srf.bewegt.custom;

import android.view.animation.Interpolator;

/**
 * Interpolator along the cubic Bezier curve from (0,0) to (1,1) with the control points (x1,y1)
 * and (x2,y2). For an input time t the curve parameter s with x(s) = t is found, and y(s) is
 * returned. y may leave [0,1] for an overshoot; x1 and x2 lie within [0,1].
 */
public class CubicBezierInterpolator implements Interpolator {

	private final float x1;
	private final float y1;
	private final float x2;
	private final float y2;

	public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	@Override
	public float getInterpolation(float time) {
		if (time <= 0f) {
			return 0f;
		}
		if (time >= 1f) {
			return 1f;
		}
		return (float) bezier(solveCurveX(time), y1, y2);
	}

	/** B(s) = 3(1-s)^2 s p1 + 3(1-s) s^2 p2 + s^3 */
	private static double bezier(double s, double p1, double p2) {
		double u = 1 - s;
		return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
	}

	private static double bezierDerivative(double s, double p1, double p2) {
		double u = 1 - s;
		return 3 * u * u * p1 + 6 * u * s * (p2 - p1) + 3 * s * s * (1 - p2);
	}

	/** Newton steps first, bisection when they fail. */
	private double solveCurveX(double x) {
		double s = x;
		for (int i = 0; i < 8; i++) {
			double error = bezier(s, x1, x2) - x;
			if (Math.abs(error) < 1e-6) {
				return s;
			}
			double slope = bezierDerivative(s, x1, x2);
			if (Math.abs(slope) < 1e-6) {
				break;
			}
			s -= error / slope;
			if (s < 0 || s > 1) {
				break;
			}
		}
		double low = 0;
		double high = 1;
		s = x;
		while (high - low > 1e-6) {
			if (bezier(s, x1, x2) < x) {
				low = s;
			} else {
				high = s;
			}
			s = (low + high) / 2;
		}
		return s;
	}
}
