/*
 * interpolate first finds the curve parameter s whose x equals t, then evaluates y at that s.
 * solveX tries up to eight Newton steps and falls back to bisection over [0, 1].
 */
package app.ui;

/**
 * Unit cubic Bézier with P0 = (0,0), P3 = (1,1) and the control points given; (0,0,1,1) is linear.
 */
public final class CubicBezier implements CubicBezierConfig {
	public final float ax, bx, cx;
	public final float ay, by, cy;

	public CubicBezier(float x1, float y1, float x2, float y2) {
		// Polynomial coefficients: x(s) = ((ax*s + bx)*s + cx)*s, the same for y.
		cx = 3f * x1;
		// For example, with (0,0,1,1): cx = 0, bx = 3 and ax = -2, so x(s) = 3s² − 2s³. y is the
		// same polynomial, hence the result equals t.
		bx = 3f * (x2 - x1) - cx;
		ax = 1f - cx - bx;
		cy = 3f * y1;
		by = 3f * (y2 - y1) - cy;
		ay = 1f - cy - by;
	}

	@Override
	public final float interpolate(float t, float epsilon) {
		// Inputs at or beyond the ends are clamped without solving.
		if( t <= 0f ) return 0f;
		if( t >= 1f ) return 1f;
		final float s = solveX(t, epsilon);
		return ((ay * s + by) * s + cy) * s;
	}

	/** The curve parameter s with x(s) = t: Newton steps, then bisection if they fail. */
	public final float solveX(float t, float epsilon) {
		float s = t;
		for( int i = 0; i < 8; i++ ) {
			final float err = ((ax * s + bx) * s + cx) * s - t;
			if( Math.abs(err) < epsilon ) return s;
			final float d = (3f * ax * s + 2f * bx) * s + cx;
			// A nearly flat x(s) would make the Newton step huge, so the loop gives up and bisects
			// instead.
			if( Math.abs(d) < 1e-6f ) break;
			s -= err / d;
		}
		float lo = 0f;
		float hi = 1f;
		// Bisection restarts from t, not from where Newton stopped.
		s = t;
		while( lo < hi ) {
			final float x = ((ax * s + bx) * s + cx) * s;
			if( Math.abs(x - t) < epsilon ) return s;
			if( t > x ) lo = s;
			else hi = s;
			final float next = (lo + hi) * 0.5f;
			// Once the midpoint no longer changes at float precision, further halving cannot get
			// closer.
			if( next == s ) return s;
			s = next;
		}
		return s;
	}
}
