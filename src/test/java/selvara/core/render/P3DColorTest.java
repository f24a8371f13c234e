/*
 * Checks that each channel is scaled to 0..255, rounded, clamped and packed as opaque ARGB.
 */
package selvara.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class P3DColorTest {

	@Test
	void colorCodesAreOpaqueArgbRoundedAndClamped() {
		assertEquals(0xffff0000, P3DColor.RED.getColorCode());
		assertEquals(0xff808080, P3DColor.GRAY.getColorCode());
		assertEquals(0xffffb3b3, P3DColor.PINK.getColorCode());
		assertEquals(0xffff0080, new P3DColor(2f, -1f, 0.5f).getColorCode());
		// the specular offset lifts every channel
		P3DColor c = new P3DColor(0.5f, 0f, 1f);
		c.s = 0.25f;
		// Here 0.5 + 0.25 gives 191 (0xbf), 0 + 0.25 gives 64 (0x40), and 1.25 clamps to 255.
		assertEquals(0xffbf40ff, c.getColorCode());
	}
	
}
