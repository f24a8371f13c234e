package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

// The applet needs a display: run under Xvfb where there is none.
class DemoTest {

	BufferedImage img = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
	
	void paint(SelvaRaTest.Panel3D panel, int frames) {
		for (int i = 0; i < frames; i++) {
			Graphics g = img.getGraphics();
			panel.paintComponent(g);
			g.dispose();
		}
	}
	
	void mouse(SelvaRaTest.Panel3D panel, int id, int x) {
		// y = 192 is the middle row of the 384-pixel panel.
		panel.dispatchEvent(new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 192, 1, false, MouseEvent.BUTTON1));
	}
	
	@Test
	void theStageIsDrawnAndHoldingTheLeftButtonWalksForward() {
		SelvaRaTest applet = new SelvaRaTest();
		applet.init();
		SelvaRaTest.Panel3D panel = (SelvaRaTest.Panel3D) applet.getContentPane().getComponent(0);
		// the camera set in the first frame is used from the second on
		paint(panel, 2);
		int stage = 0;
		for (int y = 60; y < 384; y++) {
			for (int x = 0; x < 512; x++) {
				int c = img.getRGB(x, y) & 0xffffff;
				if (c != 0 && c != 0xffffff)
					stage++;
			}
		}
		// 324 rows lie below row 60; at least half of those pixels must be neither black nor
		// white.
		assertTrue(stage > 512 * 324 / 2, "stage pixels: " + stage);
		// The walker starts 70 from the origin on +x, looking along +z.
		assertEquals(70, panel.pos.x, 1e-3f);
		float z = panel.pos.z;
		mouse(panel, MouseEvent.MOUSE_PRESSED, 256);
		paint(panel, 5);
		// Five frames held down moved 35 along z, which is 7 a frame.
		assertEquals(z + 35, panel.pos.z, 1e-3f);
		mouse(panel, MouseEvent.MOUSE_RELEASED, 256);
		paint(panel, 2);
		// Once the button is released, further frames don't move the walker.
		assertEquals(z + 35, panel.pos.z, 1e-3f);
		// the mouse at the right edge turns by at most 0.05 rad a frame
		mouse(panel, MouseEvent.MOUSE_MOVED, 512);
		paint(panel, 2);
		// Two frames at the right edge, 0.05 each.
		assertEquals(0.1f, panel.ang, 1e-5f);
		// walking on stops at the end wall
		mouse(panel, MouseEvent.MOUSE_MOVED, 256);
		mouse(panel, MouseEvent.MOUSE_PRESSED, 256);
		paint(panel, 100);
		assertEquals(450, panel.pos.z, 1e-3f);
		// The 0.1 turn also moved the walker along +x while it walked to the wall.
		assertTrue(panel.pos.x > 70 && panel.pos.x <= 250);
	}
	
}
