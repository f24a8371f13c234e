package selvara.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selvara.core.render.Frames.W;
import static selvara.core.render.Frames.H;
import static selvara.core.render.Frames.assertTexturedSquare;
import static selvara.core.render.Frames.at;
import static selvara.core.render.Frames.frame;
import static selvara.core.render.Frames.stderrOf;

import java.awt.Component;

import org.junit.jupiter.api.Test;

class P3DmqoLoaderTest {

	// paths are resolved beside this component's class, in this package
	Component c = new Component() {
		private static final long serialVersionUID = 1L;
	};
	
	@Test
	void visibleObjectsAreMergedWithTheirMaterialsAndTexture() {
		P3DModel m = new P3DmqoLoader().loadModel(c, "textured.mqo");
		// The first object's four vertexes plus the triangle's three.
		assertEquals(7, m.vertexes.length);
		assertEquals(3, m.faces.length);
		assertArrayEquals(new int[]{ 2, 1, 0 }, m.matn);
		// The second object's vertexes follow the first object's four, so its indices start at 4.
		assertArrayEquals(new int[]{ 4, 5, 6 }, m.faces[1]);
		// a line in the second object is kept and shifted like the triangle, and not drawn
		assertArrayEquals(new int[]{ 4, 5 }, m.faces[2]);
		P3DMaterial plain = m.mats[1];
		assertEquals(1f, plain.color.r);
		assertEquals(0f, plain.color.g);
		assertArrayEquals(new float[]{ 0.5f, 0.25f, 0.125f, 0.75f, 8f },
			new float[]{ plain.diffuse, plain.ambient, plain.emissive, plain.specular, plain.power });
		assertTrue(m.mats[2].texture.loaded);
		// drawn as the device test's textured square, so the UVs stay with their vertexes
		P3DDevice d = new P3DDevice(W, H);
		d.setBackground(P3DColor.WHITE);
		int[] p = frame(d, () -> { d.addLight(new P3DAmbientLight()); d.renderModel(m); });
		assertTexturedSquare(p);
		// the triangle in the plain material: (ambient + emissive) red
		assertEquals(0x600000, at(p, 55, 26));
	}
	
	@Test
	void aFileThatCannotBeReadGivesNull() {
		// The failure is printed, not thrown.
		String err = stderrOf(() -> assertNull(new P3DmqoLoader().loadModel(c, "missing.mqo")));
		assertTrue(err.contains("P3DModelLoadException"), err);
	}
	
}
