/*
 * A light tagged as directional that stores a normalised copy of the given direction, leaving the
 * caller's vector unchanged.
 */
package selvara.core.render;

import selvara.core.math.P3DVector;

public class P3DDirectionalLight extends P3DLight {

	public P3DDirectionalLight() {
		type = Type.P3D_DIRECTIONAL_LIGHT;
	}
	
	public P3DDirectionalLight(P3DVector dir, P3DColor col) {
		this();
		this.dir = dir.clone();
		this.dir.normalize();
		this.col = col;
	}
	
}
