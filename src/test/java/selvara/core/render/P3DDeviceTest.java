package selvara.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selvara.core.render.Frames.H;
import static selvara.core.render.Frames.W;
import static selvara.core.render.Frames.assertTexturedSquare;
import static selvara.core.render.Frames.at;
import static selvara.core.render.Frames.frame;
import static selvara.core.render.Frames.stderrOf;
import static selvara.core.render.Frames.v;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import selvara.core.math.P3DVector;

// The default camera looks from z = -500 at the origin: one unit at z = 0 is about 0.116 pixels.
class P3DDeviceTest {

	/**
	 * 0.8 * 255 = 204 per channel.
	 */
	static final int LIT = 0xcccccc; // the default material under a white ambient light
	P3DDevice d = new P3DDevice(W, H);
	
	// a triangle over the lower right half of the square -150..150 at z = 0, facing the camera
	void triangle() {
		d.renderPolygon(v(-150, -150, 0, 0, 0), v(150, -150, 0, 1, 0), v(150, 150, 0, 1, 1));
	}
	
	void square(float size) {
		d.renderPolygon(v(-size, -size, 0, 0, 0), v(size, -size, 0, 1, 0), v(size, size, 0, 1, 1), v(-size, size, 0, 0, 1));
	}
	
	void ambient() {
		d.addLight(new P3DAmbientLight());
	}
	
	@Test
	void aFrameShowsTheBackgroundAndResetRestoresTheDefaults() {
		d.setBackground(P3DColor.SKY_SUNNY);
		int[] p = frame(d, () -> {});
		assertEquals(0x80b3ff, at(p, 0, 0));
		assertEquals(0x80b3ff, at(p, W - 1, H - 1));
		d.resetDevice(32, 16);
		d.beginScene();
		d.endScene();
		assertEquals(32, d.getSceneImage().getWidth(null));
		d.resetDevice(W, H);
		assertEquals(0, at(frame(d, () -> {}), 0, 0));
	}
	
	@Test
	void polygonsBoxesAndModelsAreDrawnAndBackFacesCulled() {
		int[] p = frame(d, () -> { ambient(); triangle(); });
		// (42, 34) is 10 pixels right of and below the centre (32, 24), in the lower right half;
		// (22, 14) is in the empty upper left half.
		assertEquals(LIT, at(p, 42, 34));
		assertEquals(0, at(p, 22, 14));
		// The same triangle with two vertices swapped faces away from the camera and is culled.
		p = frame(d, () -> { ambient(); d.renderPolygon(v(-150, -150, 0, 0, 0), v(150, 150, 0, 1, 1), v(150, -150, 0, 1, 0)); });
		assertEquals(0, at(p, 42, 34));
		p = frame(d, () -> { ambient(); square(150); });
		assertEquals(LIT, at(p, 22, 14));
		assertEquals(LIT, at(p, 42, 34));
		p = frame(d, () -> { ambient(); d.renderBox(100, 100, 100); });
		assertEquals(LIT, at(p, 32, 24));
		// A half size of 50 is about 6 pixels, so (32, 12) lies outside the box.
		assertEquals(0, at(p, 32, 12));
		P3DModel box = new P3DModel();
		box.setPrimitiveBox(100, 100, 100, new P3DMaterial());
		p = frame(d, () -> { ambient(); d.renderModel(box); });
		assertEquals(LIT, at(p, 32, 24));
		assertEquals(0, at(p, 32, 12));
	}
	
	@Test
	void theDepthTestDecidesPerPixelAndWithoutItTheNearestTriangleIsDrawnLast() {
		// A slants from near the camera at the bottom to far behind the square B at the centre, so
		// A is nearer on the whole but behind B at the centre pixel.
		P3DMaterial red = new P3DMaterial(), green = new P3DMaterial();
		red.color = P3DColor.RED;
		green.color = P3DColor.GREEN;
		Runnable draw = () -> {
			ambient();
			d.setMaterial(red);
			square(100);
			d.setMaterial(green);
			d.renderPolygon(v(-60, -60, -400, 0, 0), v(60, -60, -400, 0, 0), v(0, 300, 3000, 0, 0));
		};
		// With the depth test the red square wins at the centre, though green is drawn after it.
		assertEquals(0xcc0000, at(frame(d, draw), 32, 24));
		d.setEnableZBuffer(false);
		assertEquals(0x00cc00, at(frame(d, draw), 32, 24));
	}
	
	@Test
	void aNewTransformReachesVerticesBeforeTheEarlierOnes() {
		// halved and turned half a turn first, then moved right: the upper left half, right of the centre
		int[] p = frame(d, () -> { ambient(); d.translate(100, 0, 0); d.rotateZ((float) Math.PI); d.scale(0.5f); triangle(); });
		// (41, 21) is about (78, 26) in the world, in the upper left half of the square 25..175 by
		// -75..75; (45, 27) is in its lower right half, and (32, 14) is left of the square.
		assertEquals(LIT, at(p, 41, 21));
		assertEquals(0, at(p, 45, 27));
		assertEquals(0, at(p, 32, 14));
		// rotateAxis on x, y or z turns as rotateX, rotateY or rotateZ
		int[] still = frame(d, () -> { ambient(); triangle(); });
		Runnable[] turns = { () -> d.rotateX(0.5f), () -> d.rotateY(0.5f), () -> d.rotateZ(0.5f) };
		for (int i = 0; i < 3; i++) {
			Runnable turn = turns[i];
			// The axis has length 2, so the turn only matches if rotateAxis normalizes it.
			P3DVector axis = new P3DVector(i == 0 ? 2 : 0, i == 1 ? 2 : 0, i == 2 ? 2 : 0);
			int[] q = frame(d, () -> { ambient(); turn.run(); triangle(); });
			// The turn must change the picture, or the equality below would prove nothing.
			assertFalse(Arrays.equals(still, q));
			assertArrayEquals(q, frame(d, () -> { ambient(); d.rotateAxis(axis, 0.5f); triangle(); }));
		}
		p = frame(d, () -> { ambient(); d.scale(1, 0.1f, 1); square(150); });
		// Squashed to about 2 pixels each side of the centre row: (22, 24) is still covered and
		// (32, 14) is not.
		assertEquals(LIT, at(p, 22, 24));
		assertEquals(0, at(p, 32, 14));
		// a half turn about x or y shows the back
		assertEquals(0, at(frame(d, () -> { ambient(); d.rotateX((float) Math.PI); square(150); }), 32, 24));
		assertEquals(0, at(frame(d, () -> { ambient(); d.rotateY((float) Math.PI); square(150); }), 32, 24));
	}
	
	@Test
	void pushAndPopRestoreTheMatrixAndTheirErrorsAreReportedAndIgnored() {
		int[] p = frame(d, () -> { ambient(); d.pushMatrix(); d.translate(1000, 0, 0); d.popMatrix(); square(50); });
		assertEquals(LIT, at(p, 32, 24));
		// 50 fit; the 51st push is reported and ignored, so the pop brings back the 50th
		String err = stderrOf(() -> assertEquals(LIT, at(frame(d, () -> {
			ambient();
			for (int i = 0; i < 50; i++)
				d.pushMatrix();
			d.translate(1000, 0, 0);
			d.pushMatrix();
			d.popMatrix();
			square(50);
		}), 32, 24)));
		// Counts the reports: one occurrence splits the text into two pieces.
		assertEquals(1, err.split("P3DPushPopException").length - 1, err);
		// an empty pop leaves the matrix as it is
		err = stderrOf(() -> assertEquals(0, at(frame(d, () -> { ambient(); d.translate(1000, 0, 0); d.popMatrix(); square(50); }), 32, 24)));
		assertTrue(err.contains("P3DPushPopException"), err);
	}
	
	@Test
	void theCameraTakesEffectAtTheNextFrame() {
		Runnable draw = () -> {
			ambient();
			d.setCamera(new P3DVector(0, 0, 500), new P3DVector(), new P3DVector(0, 1, 0));
			square(50);
		};
		// The first frame still uses the default camera at z = -500, which sees the front.
		assertEquals(LIT, at(frame(d, draw), 32, 24));
		// seen from behind
		assertEquals(0, at(frame(d, draw), 32, 24));
	}
	
	int lit(P3DMaterial m, P3DLight... lights) {
		return at(frame(d, () -> {
			for (P3DLight l : lights)
				d.addLight(l);
			d.setMaterial(m);
			square(50);
		}), 32, 24);
	}
	
	@Test
	void materialsAreLitByAmbientDirectionalEmissiveAndSpecularLight() {
		P3DMaterial m = new P3DMaterial();
		m.color = new P3DColor(1f, 0.5f, 0f);
		m.ambient = 0.4f;
		m.diffuse = 0.6f;
		// 0.4 * 255 = 102 (0x66) and 0.4 * 0.5 * 255 = 51 (0x33); the default directional light
		// shines along +z onto the front and gives 0.6: 153 and 76.5, rounded to 77.
		assertEquals(0x663300, lit(m, new P3DAmbientLight()));
		assertEquals(0x994d00, lit(m, new P3DDirectionalLight()));
		// Shining toward the camera, it reaches only the back, so the front gets nothing.
		assertEquals(0, lit(m, new P3DDirectionalLight(new P3DVector(0, 0, -1), P3DColor.WHITE)));
		// 45 degrees: the direction is taken at unit length
		m.ambient = 0f;
		m.diffuse = 1f;
		// cos 45 is 0.707: 0.707 * 255 = 180 (0xb4) and half of that is 90 (0x5a).
		assertEquals(0xb45a00, lit(m, new P3DDirectionalLight(new P3DVector(3, 0, 3), P3DColor.WHITE)));
		m.emissive = 0.2f;
		// A black light adds nothing, and emissive alone gives 0.2 * 255 = 51 and 25.5, rounded to
		// 26 (0x1a).
		assertEquals(0x331a00, lit(m, new P3DAmbientLight(P3DColor.BLACK)));
		// specular is added to every channel, falling off with power
		m.color = P3DColor.BLACK;
		m.specular = 1f;
		m.power = 2f;
		// 0.707 squared is 0.5, giving 128; to the fourth power it is 0.25, giving 64.
		assertEquals(0x808080, lit(m, new P3DDirectionalLight(new P3DVector(1, 0, 1), P3DColor.WHITE)));
		m.power = 4f;
		assertEquals(0x404040, lit(m, new P3DDirectionalLight(new P3DVector(1, 0, 1), P3DColor.WHITE)));
	}
	
	@Test
	void theTwentyFirstLightAndAPlainLightAreReported() {
		P3DMaterial m = new P3DMaterial();
		m.ambient = 1f;
		// The twenty dim lights add up to 0.2, which gives 51 (0x33), so the bright 21st light was
		// dropped.
		String err = stderrOf(() -> assertEquals(0x333333, lit(m, twentyDimLightsAndABright())));
		assertTrue(err.contains("P3DLightAddException"), err);
		err = stderrOf(() -> assertEquals(0, lit(m, new P3DLight())));
		assertTrue(err.contains("P3DNullLightException"), err);
	}
	
	static P3DLight[] twentyDimLightsAndABright() {
		P3DLight[] l = new P3DLight[21];
		for (int i = 0; i < 20; i++)
			l[i] = new P3DAmbientLight(new P3DColor(0.01f, 0.01f, 0.01f));
		l[20] = new P3DAmbientLight();
		return l;
	}
	
	@Test
	void texturesAreMappedWithAndWithoutPerspectiveCorrection() {
		P3DMaterial m = new P3DMaterial();
		m.ambient = 1f;
		m.texture.loadImage(getClass().getResource("tex.png"));
		m.texture.enable = true;
		d.setBackground(P3DColor.WHITE);
		// The square lies flat toward the camera, so both modes must give the same texels.
		for (boolean correct : new boolean[]{ false, true }) {
			d.setEnablePerspectiveCorrection(correct);
			int[] p = frame(d, () -> { ambient(); d.setMaterial(m); square(150); });
			assertTexturedSquare(p);
		}
	}
	
	@Test
	void trianglesCrossingTheNearAndFarPlanesAndTheScreenEdgesAreCut() {
		// a floor 100 below the camera, from behind it to past the far plane, wider than the view
		int[] p = frame(d, () -> {
			ambient();
			d.renderPolygon(v(-5000, -100, -1000, 0, 0), v(5000, -100, -1000, 0, 0), v(5000, -100, 50000, 0, 0), v(-5000, -100, 50000, 0, 0));
		});
		for (int x = 0; x < W; x++) {
			assertEquals(LIT, at(p, x, H - 1));
			// The bottom row and row 26 are lit across the whole width; row 22 is above the
			// horizon at the centre row.
			assertEquals(LIT, at(p, x, 26));
			assertEquals(0, at(p, x, 22));
		}
	}
	
}
