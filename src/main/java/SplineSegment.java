/**
 * Each segment is a cubic p(t) = constant + linear·t + quadratic·t² + cubic·t³ for t from 0 to 1,
 * evaluated by Horner's rule. From the values p and slopes x at both ends, quadratic =
 * 3(p1−p0)−2x0−x1 and cubic = 2(p0−p1)+x0+x1, so p(1) = p1. computeOpenSpline solves the
 * tridiagonal system for the slopes with zero curvature at both ends and returns n segments over
 * points[0..n]. computeClosedSpline treats the points as a loop: b and u carry the corner terms of
 * the cyclic system, and it returns n+1 segments, the last running from points[n] back to
 * points[0]. Example: open, n=1, points {0,1} gives p(t)=t.
 */
final class SplineSegment {
	private float constant;
	private float linear;
	private float quadratic;
	private float cubic;

	private SplineSegment(float c, float l, float q, float k) {
		constant = c;
		linear = l;
		quadratic = q;
		cubic = k;
	}

	public final float evaluate(float t) {
		return ((cubic * t + quadratic) * t + linear) * t + constant;
	}

	public static SplineSegment[] computeClosedSpline(int n, float[] points) {
		float[] up = new float[n + 1];
		float[] b = new float[n + 1];
		float[] r = new float[n + 1];
		float[] x = new float[n + 1];
		up[1] = 0.25F;
		b[1] = 0.25F;
		r[0] = 0.75F * (points[1] - points[n]);
		float v = 4.0F;
		float s = 3.0F * (points[0] - points[n - 1]);
		float u = 1.0F;
		for (int i = 1; i < n; i++) {
			r[i] = 3.0F * (points[(i + 1)] - points[(i - 1)]);
			up[(i + 1)] = (1.0F / (4.0F - up[i]));
			b[(i + 1)] = -up[(i + 1)] * b[i];
			r[i] = up[(i + 1)] * (r[i] - r[(i - 1)]);
			v -= u * b[i];
			s -= u * r[(i - 1)];
			u = -up[i] * u;
		}
		v -= (1.0F + u) * (up[n] + b[n]);
		s -= (1.0F + u) * r[(n - 1)];
		r[n] = s;
		x[n] = (r[n] / v);
		x[(n - 1)] = (r[(n - 1)] - (up[n] + b[n]) * x[n]);
		for (int i = n - 2; i >= 0; i--) {
			x[i] = (r[i] - up[(i + 1)] * x[(i + 1)] - b[(i + 1)] * x[n]);
		}
		SplineSegment[] spline = new SplineSegment[n + 1];
		for (int i = 0; i < n; i++) {
			spline[i] = new SplineSegment(points[i], x[i],
					3.0F * (points[(i + 1)] - points[i]) - 2.0F * x[i]
							- x[(i + 1)], 2.0F * (points[i] - points[(i + 1)])
							+ x[i] + x[(i + 1)]);
		}
		spline[n] = new SplineSegment(points[n], x[n],
				3.0F * (points[0] - points[n]) - 2.0F * x[n] - x[0],
				2.0F * (points[n] - points[0]) + x[n] + x[0]);

		return spline;
	}

	public static SplineSegment[] computeOpenSpline(int n, float[] points) {
		float[] up = new float[n + 1];
		float[] r = new float[n + 1];
		float[] x = new float[n + 1];
		up[0] = 0.5F;
		for (int i = 1; i < n; i++) {
			up[i] = (1.0F / (4.0F - up[(i - 1)]));
		}
		up[n] = (1.0F / (2.0F - up[(n - 1)]));
		r[0] = 3.0F * (points[1] - points[0]) * up[0];
		for (int i = 1; i < n; i++) {
			r[i] = ((3.0F * (points[(i + 1)] - points[(i - 1)]) - r[(i - 1)]) * up[i]);
		}
		r[n] = ((3.0F * (points[n] - points[(n - 1)]) - r[(n - 1)]) * up[n]);
		x[n] = r[n];
		for (int i = n - 1; i >= 0; i--) {
			x[i] = (r[i] - up[i] * x[(i + 1)]);
		}
		SplineSegment[] spline = new SplineSegment[n];
		for (int i = 0; i < n; i++) {
			spline[i] = new SplineSegment(points[i], x[i],
					3.0F * (points[(i + 1)] - points[i]) - 2.0F * x[i]
							- x[(i + 1)], 2.0F * (points[i] - points[(i + 1)])
							+ x[i] + x[(i + 1)]);
		}
		return spline;
	}
}
