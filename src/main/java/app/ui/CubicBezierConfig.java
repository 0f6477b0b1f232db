package app.ui;

/**
 * A timing curve from (0,0) to (1,1).
 */
public interface CubicBezierConfig {
	/** @return y at x = t, x solved to within epsilon */
	float interpolate(float t, float epsilon);
}
