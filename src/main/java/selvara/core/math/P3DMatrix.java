/*
 * Holds a 4x4 transform and builds it by right-multiplication: each rotate, translate or scale
 * call makes a fresh matrix and hands it to mulEqual. The vector methods apply the matrix to all
 * four components, w included, without dividing by w.
 */
package selvara.core.math;

/**
 * 4x4 matrix for row vectors (v' = v M), stored row by row; the translation is in the last row.
 */
public class P3DMatrix {

	/**
	 * Indexed as row * 4 + column; set and mulEqual swap in a new array rather than writing into
	 * this one.
	 */
	float[] m = new float[16];
	
	public P3DMatrix() {
		setIdentity();
	}
	
	public P3DMatrix(P3DMatrix src) {
		System.arraycopy(src.m, 0, m, 0, 16);
	}
	
	public void set(float m00, float m01, float m02, float m03,
	                float m10, float m11, float m12, float m13,
	                float m20, float m21, float m22, float m23,
	                float m30, float m31, float m32, float m33) {
		m = new float[]{ m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33 };
	}
	
	public void setIdentity() {
		set(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}
	
	// The transforms below are applied after this matrix: this = this T.
	public void rotateX(float rad) {
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
		P3DMatrix t = new P3DMatrix();
		// For a row vector a positive angle turns +y toward +z: at rad = pi/2, (0, 1, 0) becomes
		// (0, 0, 1).
		t.set(1, 0, 0, 0, 0, c, s, 0, 0, -s, c, 0, 0, 0, 0, 1);
		mulEqual(t);
	}
	
	public void rotateY(float rad) {
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
		P3DMatrix t = new P3DMatrix();
		t.set(c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0, 0, 0, 0, 1);
		mulEqual(t);
	}
	
	public void rotateZ(float rad) {
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
		P3DMatrix t = new P3DMatrix();
		// A positive angle turns +x toward +y: at pi/2, (1, 0, 0) becomes (0, 1, 0).
		t.set(c, s, 0, 0, -s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
		mulEqual(t);
	}
	
	// Rotates about the axis through the origin, the same way as rotateX/Y/Z on their own axes.
	public void rotateAxis(P3DVector axis, float rad) {
		// Normalising a clone leaves the caller's axis untouched.
		P3DVector a = axis.clone();
		a.normalize();
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), ic = 1 - c;
		P3DMatrix t = new P3DMatrix();
		t.set(c + a.x * a.x * ic, a.x * a.y * ic + a.z * s, a.x * a.z * ic - a.y * s, 0,
		      a.x * a.y * ic - a.z * s, c + a.y * a.y * ic, a.y * a.z * ic + a.x * s, 0,
		      a.x * a.z * ic + a.y * s, a.y * a.z * ic - a.x * s, c + a.z * a.z * ic, 0,
		      0, 0, 0, 1);
		mulEqual(t);
	}
	
	public void translate(float x, float y, float z) {
		P3DMatrix t = new P3DMatrix();
		// The offsets sit in the last row, so they are scaled by w: a point with w = 1 moves, a
		// direction with w = 0 does not.
		t.set(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1);
		mulEqual(t);
	}
	
	public void scale(float x, float y, float z) {
		P3DMatrix t = new P3DMatrix();
		t.set(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
		mulEqual(t);
	}
	
	// this = this mat
	public void mulEqual(P3DMatrix mat) {
		// Results go to a separate array, so passing this matrix itself as mat still reads the
		// original entries throughout.
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					r[i * 4 + j] += m[i * 4 + k] * mat.m[k * 4 + j];
				}
			}
		}
		m = r;
	}
	
	public P3DVector mul(P3DVector v) {
		P3DVector r = v.clone();
		mulEqual(r);
		return r;
	}
	
	public void mulEqual(P3DVector v) {
		// The inputs are copied first because every output reads all four of them.
		float x = v.x, y = v.y, z = v.z, w = v.w;
		v.x = x * m[0] + y * m[4] + z * m[8] + w * m[12];
		v.y = x * m[1] + y * m[5] + z * m[9] + w * m[13];
		v.z = x * m[2] + y * m[6] + z * m[10] + w * m[14];
		v.w = x * m[3] + y * m[7] + z * m[11] + w * m[15];
	}
	
	@Override
	public P3DMatrix clone() {
		return new P3DMatrix(this);
	}
	
}
