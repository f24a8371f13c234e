/*
 * Holds one triangle ready to draw: its three vertices, a depth key, the color and offset
 * converted to clamped 0..255 ints, and texture data, which is kept only when tex is true.
 */
package selvara.core.render;

public class P3DTriangle {

	P3DVertex[] v;
	int r, g, b, s;
	float z;
	int[] texel;
	int mwid, mhei, shift;
	boolean tex;
	
	public P3DTriangle(P3DVertex[] v, P3DColor color, boolean tex, int[] texel, int mwid, int mhei, int shift) {
		
		this.v = v;
		// This sum of the three sz values is three times their mean, so it ranks triangles in the
		// same order the mean would.
		z = this.v[0].sz + this.v[1].sz + this.v[2].sz;
		r = (int) (color.r * 255f + 0.5f);
		g = (int) (color.g * 255f + 0.5f);
		b = (int) (color.b * 255f + 0.5f);
		s = (int) (color.s * 255f + 0.5f);
		r = (r > 255) ? 255 : (r < 0) ? 0 : r;
		g = (g > 255) ? 255 : (g < 0) ? 0 : g;
		b = (b > 255) ? 255 : (b < 0) ? 0 : b;
		s = (s > 255) ? 255 : (s < 0) ? 0 : s;
		
		this.tex = tex;
		if (this.tex) {
			this.texel = texel;
			this.mwid = mwid;
			this.mhei = mhei;
			this.shift = shift;
		}
	}
	
}
