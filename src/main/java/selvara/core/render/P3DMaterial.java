/*
 * Surface settings: a base colour, weights for the light terms, a specular power and a texture
 * that starts unloaded.
 */
package selvara.core.render;

public class P3DMaterial {

	public P3DColor color = new P3DColor(1f, 1f, 1f);
	public float ambient = 0.8f;
	public float diffuse = 0.8f;
	public float emissive = 0.0f;
	public float specular = 0.0f;
	public float power = 5.0f;
	public P3DTexture texture = new P3DTexture();
	
}
