/*
 * Shows a model loaded with P3DmqoLoader and lets the user walk through it with the mouse, either
 * as an applet or, through main, inside a window. Panel3D starts a thread that asks for a repaint
 * every 20 ms. Each paintComponent renders the scene through P3DDevice, draws a timing overlay and
 * then calls move, which advances the camera state and the frame counter. The mouse listeners only
 * record button state and pointer position, and move reads them on the next frame.
 */
package test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;

import selvara.core.math.P3DVector;
import selvara.core.render.P3DAmbientLight;
import selvara.core.render.P3DColor;
import selvara.core.render.P3DDevice;
import selvara.core.render.P3DDirectionalLight;
import selvara.core.render.P3DModel;
import selvara.core.render.P3DmqoLoader;

public class SelvaRaTest extends JApplet{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Panel and render target size in pixels; half of WID is also the screen centre used for
	 * steering.
	 */
	private static final int WID = 512, HEI = 384;
	
	private Panel3D panel;

	@Override
	public void init(){
		setSize(WID, HEI);
		setPreferredSize(new Dimension(WID, HEI));
		panel = new Panel3D();
		this.add(panel);
	}

	// The host is done with the applet: end the panel's repaint thread.
	@Override
	public void destroy(){
		panel.t.interrupt();
	}

	/**
	 * Runs the applet without a host, so init is called by hand before the frame is shown.
	 */
	public static void main(String[] args){
		JFrame frame = new JFrame("SelvaRa test");
		SelvaRaTest applet = new SelvaRaTest();
		applet.init();
		frame.add(applet);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Draws the scene and keeps the walking state. rx and ry ease toward the targets rtx and rty
	 * set by dragging. pos, ang and walk are the camera position, the heading in radians and the
	 * step counter for the head bob.
	 */
	public class Panel3D extends JPanel implements Runnable, KeyListener, MouseListener, MouseMotionListener{
		private static final long serialVersionUID = 1L;
		Thread t;
		int count;
		P3DDevice d;
		float rx, ry, rtx, rty;
		int mx, my;
		P3DVector pos;
		float ang;
		boolean pressl, pressr;
		P3DModel obj;
		long newFpsTimer, fpstimer;
		int fps, fpsCount;
		int walk;
		public Panel3D(){
			setFocusable(true);
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			setSize(WID, HEI);
			setPreferredSize(new Dimension(WID, HEI));
			d = new P3DDevice(WID, HEI);
			d.setEnablePerspectiveCorrection(true);
			pos = new P3DVector();
			// The resource is found relative to this panel's class; a failed load leaves obj null.
			obj = (new P3DmqoLoader()).loadModel(this, "stage.mqo");
			// The pointer starts at the centre, so there is no turning before the mouse moves.
			mx = WID / 2;
			my = HEI / 2;
			t = new Thread(this);
			t.start();
		}

		@Override
		public void paintComponent(Graphics g){
			Graphics2D g2 = (Graphics2D) g;
			//BG fill
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, WID, HEI);
			//draw
			long st = System.nanoTime();
			d.beginScene();
			// Both flags are fixed to true, so the walking camera with scale 5 is what gets
			// rendered.
			boolean walking = true;
			boolean scale = true;
			if(walking){
				//create light
				d.addLight(new P3DDirectionalLight(new P3DVector(1, -5, 1), new P3DColor(0.5f, 0.5f, 0.5f)));
				d.addLight(new P3DDirectionalLight(new P3DVector(1, -3, 1), new P3DColor(0.4f, 0.4f, 0.4f)));
				d.addLight(new P3DDirectionalLight(new P3DVector(-1, -3, -1), new P3DColor(0.4f, 0.4f, 0.4f)));
				d.addLight(new P3DAmbientLight(new P3DColor(0.5f, 0.5f, 0.5f)));
				//camera
				d.setCamera(pos.add(new P3DVector(0, 50 + (float)Math.sin(walk / 3f) * 2, 0)), pos.add(new P3DVector((float)Math.sin(ang) * 200, 50 + (float)Math.sin(walk / 3f) * 2, (float)Math.cos(ang) * 200)), new P3DVector(0, 1, 0));
				//demo around
				if(scale){
					// The camera above sits 50 units over pos, bobbing by up to 2 units with walk,
					// and looks at a point 200 units ahead along ang; e.g. ang 0 looks toward +z.
					d.scale(5);
				}
			}else{
				//rotate
				d.rotateX(rx);
				d.rotateY(ry);
			
				//create light
				d.addLight(new P3DDirectionalLight());
				d.addLight(new P3DAmbientLight());
			}
			d.renderModel(obj);
			d.endScene();
			long en = System.nanoTime();
			g2.drawImage(d.getSceneImage(), 0, 0, null);
			//fps render
			String fps = (new DecimalFormat("#000.000 FPS")).format(1000f / ((en - st) / 1000000f));
			String afps = (new DecimalFormat("#000.000 Average FPS")).format(this.fps);
			String render = (new DecimalFormat("#000.000 ms")).format((en - st) / 1000000f);
			String text = "SelvaRa Engine Demo";
			//FPS\
			//AverageFPS\
			//Time
			g.setColor(Color.BLACK);
			//outline
			g.drawString(fps, -1, 15);
			g.drawString(fps, 1, 15);
			g.drawString(fps, 0, 14);
			g.drawString(fps, 0, 16);
			g.drawString(afps, -1, 30);
			g.drawString(afps, 1, 30);
			g.drawString(afps, 0, 29);
			g.drawString(afps, 0, 31);
			g.drawString(render, -1, 45);
			g.drawString(render, 1, 45);
			g.drawString(render, 0, 44);
			g.drawString(render, 0, 46);
			g.drawString(text, 200 - 1, 15);
			g.drawString(text, 200 + 1, 15);
			g.drawString(text, 200, 14);
			g.drawString(text, 200, 16);
			// Each text was drawn in black at four 1-pixel offsets; drawing it in white on top
			// leaves a dark outline that stays readable over the scene.
			g.setColor(Color.WHITE);
			g.drawString(fps, 0, 15);
			g.drawString(afps, 0, 30);
			g.drawString(render, 0, 45);
			g.drawString(text, 200, 15);
			//move
			move();
		}

		/**
		 * Called once per painted frame, so every speed here is per frame.
		 */
		private void move(){
			// A pitch target past ±90° is pulled halfway back each frame, and rx and ry then move
			// a fifth of the remaining way toward their targets.
			if(rtx > Math.toRadians(90)){
				rtx += (Math.toRadians(90) - rtx) / 2;
			}
			if(rtx < -Math.toRadians(90)){
				rtx += (-Math.toRadians(90) - rtx) / 2;
			}
			rx += (rtx - rx) / 5;
			ry += (rty - ry) / 5;
			// Holding the left button walks 7 units along the heading and advances the head bob.
			if(pressl){
				pos.addEqual(new P3DVector((float)Math.sin(ang) * 7, 0, (float)Math.cos(ang) * 7));
				walk++;
			}
			// Turning follows the pointer's offset from the centre, capped at 0.05 rad per frame:
			// mx = 356 gives (356 - 256) / 5000 = 0.02, while mx = 0 gives -0.0512, capped to
			// -0.05.
			float aa = -(WID / 2 - mx) / 5000f;
			ang += aa > 0.05f ? 0.05f : aa < -0.05f ? -0.05f : aa;
			// pos is kept at least 70 units from the origin by pushing it outward along its own
			// direction; e.g. (30, 0, 40) at length 50 gets 20 more and ends at (42, 0, 56). When
			// the normalized copy has zero length, the x axis is used instead.
			P3DVector posn = pos.clone();
			posn.normalize();
			if(posn.length() == 0){
				posn.x = 1;
			}
			if(pos.length() < 70){
				pos.addEqual(posn.mul(70 - pos.length()));
			}
			// The box clamp runs after the push, so it takes precedence over it.
			if(pos.x < -250){
				pos.x = -250;
			}
			if(pos.z < -450){
				pos.z = -450;
			}
			if(pos.x > 250){
				pos.x = 250;
			}
			if(pos.z > 450){
				pos.z = 450;
			}
			fps();
		}

		@Override
		public void run(){
			// An interrupt (from destroy) ends the loop.
			for(count = 0;; count++){
				repaint();
				try{
					Thread.sleep(20);
				}catch (InterruptedException e){
					return;
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent e){
		}

		@Override
		public void mouseEntered(MouseEvent e){
		}

		@Override
		public void mouseExited(MouseEvent e){
		}

		@Override
		public void mousePressed(MouseEvent e){
			if(e.getButton() == MouseEvent.BUTTON1){
				pressl = true;
			}else if(e.getButton() == MouseEvent.BUTTON3){
				pressr = true;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e){
			if(e.getButton() == MouseEvent.BUTTON1){
				pressl = false;
			}else if(e.getButton() == MouseEvent.BUTTON3){
				pressr = false;
			}
		}

		@Override
		public void mouseDragged(MouseEvent e){
			// Dragging changes the target angles by the pointer's travel since the last event, 100
			// pixels per radian.
			rtx -= (e.getY() - my) / 100f;
			rty -= (e.getX() - mx) / 100f;
			mx = e.getX();
			my = e.getY();
		}

		@Override
		public void mouseMoved(MouseEvent e){
			mx = e.getX();
			my = e.getY();
		}

		@Override
		public void keyPressed(KeyEvent e){
		}

		@Override
		public void keyReleased(KeyEvent e){
		}

		@Override
		public void keyTyped(KeyEvent e){
		}

		/**
		 * Counts frames and, when the whole-second value of nanoTime changes, publishes the count
		 * as fps and starts over; the frame that crosses the boundary is counted in the finished
		 * second.
		 */
		private void fps(){
			fpsCount++;
			newFpsTimer = System.nanoTime() / 1000000000;
			if(fpstimer != newFpsTimer){
				fps = fpsCount;
				fpsCount = 0;
			}
			fpstimer = System.nanoTime() / 1000000000;
		}
	}
}
