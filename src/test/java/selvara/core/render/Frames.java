package selvara.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import selvara.core.math.P3DVector;

/** Test helpers: a device's frame as pixels, and what a call reports on System.err. */
final class Frames {

	static final int W = 64, H = 48;
	
	// Draws one frame on d (W by H) and returns its pixels as RGB.
	static int[] frame(P3DDevice d, Runnable draw) {
		d.beginScene();
		draw.run();
		d.endScene();
		BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		// Drawing into a TYPE_INT_RGB image gives the same pixel format whatever the scene image
		// is.
		g.drawImage(d.getSceneImage(), 0, 0, null);
		g.dispose();
		int[] p = bi.getRGB(0, 0, W, H, null, 0, W);
		for (int i = 0; i < p.length; i++)
			p[i] &= 0xffffff;
		return p;
	}
	
	static int at(int[] p, int x, int y) {
		return p[y * W + x];
	}
	
	// tex.png on the square -150..150 at z = 0 over a white background: red, green, blue and a
	// transparent texel
	static void assertTexturedSquare(int[] p) {
		assertEquals(0xfe0000, at(p, 18, 37));
		assertEquals(0x00fe00, at(p, 32, 37));
		assertEquals(0x0000fe, at(p, 32, 24));
		assertEquals(0xffffff, at(p, 18, 24));
	}
	
	static P3DVertex v(float x, float y, float z, float u, float v) {
		return new P3DVertex(new P3DVector(x, y, z), u, v);
	}
	
	static String stderrOf(Runnable r) {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in out before toString.
		System.setErr(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			// Restored even if r throws, so later tests print to the real stream.
			System.setErr(old);
		}
		return out.toString();
	}
	
}
