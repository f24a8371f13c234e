/*
 * A light tagged as ambient; the given colour object is kept as is.
 */
package selvara.core.render;

public class P3DAmbientLight extends P3DLight {

	public P3DAmbientLight() {
		type = Type.P3D_AMBIENT_LIGHT;
	}
	
	public P3DAmbientLight(P3DColor col) {
		this();
		this.col = col;
	}
	
}
