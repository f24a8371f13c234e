package selvara.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selvara.core.render.Frames.H;
import static selvara.core.render.Frames.W;
import static selvara.core.render.Frames.at;
import static selvara.core.render.Frames.frame;

import org.junit.jupiter.api.Test;

import selvara.core.math.P3DVector;

class P3DModelTest {

	P3DDevice d = new P3DDevice(W, H);
	
	// Seen from above the front and lit from above: the upper pixel shows the lit top, the lower
	// one the dim front; a model turned inside out would show the opposite.
	int[] litFromAbove(P3DModel m) {
		// The empty scene comes first, so the camera set here is in use in the frame that is
		// checked.
		d.setCamera(new P3DVector(0, 300, -500), new P3DVector(), new P3DVector(0, 1, 0));
		d.beginScene();
		d.endScene();
		return frame(d, () -> {
			// Shining down, it lights only the top; the front gets just the 0.2 ambient.
			d.addLight(new P3DDirectionalLight(new P3DVector(0, -1, 0), P3DColor.WHITE));
			d.addLight(new P3DAmbientLight(new P3DColor(0.2f, 0.2f, 0.2f)));
			d.renderModel(m);
		});
	}
	
	@Test
	void everyPrimitiveIsDrawnFacingOutward() {
		P3DMaterial mat = new P3DMaterial();
		P3DModel[] models = { new P3DModel(), new P3DModel(), new P3DModel(), new P3DModel() };
		models[0].setPrimitiveBox(100, 100, 100, mat);
		models[1].setPrimitiveCyllinder(100, 50, 50, 16, mat);
		models[2].setPrimitiveSphere(60, 8, 12, mat);
		models[3].setPrimitiveTorus(20, 60, 12, 12, mat);
		for (P3DModel m : models) {
			int[] p = litFromAbove(m);
			// The top must be brighter, and the front must not be black, which would mean it
			// wasn't drawn.
			assertTrue(at(p, 32, 18) > at(p, 32, 29) && at(p, 32, 29) > 0);
		}
	}
	
	@Test
	void reverseFaceTurnsAModelInsideOut() {
		P3DModel box = new P3DModel();
		box.setPrimitiveBox(100, 100, 100, new P3DMaterial());
		box.reverseFace();
		int[] p = litFromAbove(box);
		assertTrue(at(p, 32, 18) < at(p, 32, 29) && at(p, 32, 18) > 0);
	}
	
	static void assertVector(float x, float y, float z, P3DVector v) {
		assertEquals(x, v.x, 1e-5f);
		assertEquals(y, v.y, 1e-5f);
		assertEquals(z, v.z, 1e-5f);
	}
	
	@Test
	void vertexNormalsSmoothFacesWithinTheAngleOrAverageThemAll() {
		// corner 0 of face 0 (the +z side) is the box's (-x, +y, +z) corner
		P3DModel box = new P3DModel();
		box.setPrimitiveBox(2, 2, 2, new P3DMaterial());
		// 1/sqrt(3) is about 0.577, the unit length of (1, 1, 1).
		float k = 1 / (float) Math.sqrt(3);
		// The neighbouring sides are 90 degrees away: at 80 only the face's own normal counts, and
		// at 100 all three sides average.
		box.calcVertexNormals(80);
		assertVector(0, 0, 1, box.normals[0][0]);
		box.calcVertexNormals(100);
		assertVector(-k, k, k, box.normals[0][0]);
		// the average of the three sides, back at unit length
		box.calcVertexNormals();
		assertVector(-k, k, k, box.normals[0][0]);
		box.reverseFace();
		// At 0 only the face's own normal counts, and after the reversal it points along -z.
		box.calcVertexNormals(0);
		assertVector(0, 0, -1, box.normals[0][0]);
	}
	
}
