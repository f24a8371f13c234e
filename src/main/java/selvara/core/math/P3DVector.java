/*
 * Holds a 3D vector with a homogeneous w. add, sub, mul, negate and cross return new vectors whose
 * w is reset to 1, while normalize, addEqual and divEqual change this one; only x, y and z take
 * part in the arithmetic.
 */
package selvara.core.math;

public class P3DVector {

	public float x, y, z;
	// homogeneous coordinate, 1 for a point
	public float w = 1f;
	
	public P3DVector() {
	}
	
	public P3DVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public P3DVector add(P3DVector v) {
		return new P3DVector(x + v.x, y + v.y, z + v.z);
	}
	
	public P3DVector sub(P3DVector v) {
		return new P3DVector(x - v.x, y - v.y, z - v.z);
	}
	
	public P3DVector mul(float s) {
		return new P3DVector(x * s, y * s, z * s);
	}
	
	public P3DVector negate() {
		return new P3DVector(-x, -y, -z);
	}
	
	public float dot(P3DVector v) {
		return x * v.x + y * v.y + z * v.z;
	}
	
	// this x v
	public P3DVector cross(P3DVector v) {
		// Right-handed: (1, 0, 0) x (0, 1, 0) = (0, 0, 1).
		return new P3DVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}
	
	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
	
	// A zero vector stays zero.
	public void normalize() {
		float len = length();
		if (len == 0)
			return;
		x /= len;
		y /= len;
		z /= len;
	}
	
	public void addEqual(P3DVector v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}
	
	/**
	 * Float division: s = 0 gives infinities or NaN rather than an exception.
	 */
	public void divEqual(float s) {
		x /= s;
		y /= s;
		z /= s;
	}
	
	@Override
	public P3DVector clone() {
		// Unlike the arithmetic methods, the copy keeps w.
		P3DVector v = new P3DVector(x, y, z);
		v.w = w;
		return v;
	}
	
}
