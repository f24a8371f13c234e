package selvara.core.render;

import selvara.core.math.P3DVector;

public class P3DLight {

	public enum Type { P3D_NULL_LIGHT, P3D_AMBIENT_LIGHT, P3D_DIRECTIONAL_LIGHT }
	
	P3DColor col = new P3DColor();
	// unit direction the light shines along
	P3DVector dir = new P3DVector(0, 0, 1);
	/**
	 * A plain P3DLight keeps this type, and the device reports P3DNullLightException for it.
	 */
	Type type = Type.P3D_NULL_LIGHT;
	
}
