/*
 * Stores a color as float red, green and blue, nominally 0..1, with preset colors, and packs it
 * into an opaque ARGB int by scaling each channel to 0..255, adding the offset s and clamping.
 */
package selvara.core.render;

public class P3DColor {

	public static final P3DColor WHITE   = new P3DColor(1f, 1f, 1f);
	public static final P3DColor BLACK   = new P3DColor(0f, 0f, 0f);
	public static final P3DColor RED     = new P3DColor(1f, 0f, 0f);
	public static final P3DColor GREEN   = new P3DColor(0f, 1f, 0f);
	public static final P3DColor BLUE    = new P3DColor(0f, 0f, 1f);
	public static final P3DColor CYAN    = new P3DColor(0f, 1f, 1f);
	public static final P3DColor MAGENTA = new P3DColor(1f, 0f, 1f);
	public static final P3DColor YELLOW  = new P3DColor(1f, 1f, 0f);
	public static final P3DColor GRAY    = new P3DColor(0.5f, 0.5f, 0.5f);
	public static final P3DColor ORANGE  = new P3DColor(1f, 0.5f, 0f);
	public static final P3DColor PINK    = new P3DColor(1f, 0.7f, 0.7f);
	public static final P3DColor SKY_SUNNY  = new P3DColor(0.5f, 0.7f, 1.0f);
	public static final P3DColor SKY_CLOUDY = new P3DColor(0.6f, 0.7f, 0.8f);
	public static final P3DColor SKY_NIGHT  = new P3DColor(0f, 0.1f, 0.3f);
	
	
	public float r, g, b;
	/**
	 * Offset added to every channel when packing; it defaults to 0 and clone does not carry it
	 * over, so a copy starts at 0.
	 */
	float s;
	
	public P3DColor() {
		set(1f, 1f, 1f);
	}
	
	public P3DColor(float r, float g, float b) {
		set(r, g, b);
	}
	
	public void set(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
 	
	public int getColorCode() {
		// Each channel is scaled to 0..255 and the offset s is added before rounding, so s = 0.2
		// lifts r = 0.5 from 128 to 179.
		int r = (int) (this.r * 255 + s * 255 + 0.5f);
		int g = (int) (this.g * 255 + s * 255 + 0.5f);
		int b = (int) (this.b * 255 + s * 255 + 0.5f);
		// Clamping keeps each channel within one byte, so a channel of 1.2 or a large negative
		// offset can't spill into the neighbouring channel once shifted.
		r = (r > 255) ? 255 : (r < 0) ? 0 : r;
		g = (g > 255) ? 255 : (g < 0) ? 0 : g;
		b = (b > 255) ? 255 : (b < 0) ? 0 : b;
		// Alpha is fixed at 0xFF; for example RED packs to 0xFFFF0000.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
	
	@Override
	public P3DColor clone() {
		return new P3DColor(r, g, b);
	}
	
}
