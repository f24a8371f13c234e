package selvara.core.render;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Texels of a power-of-two image, ARGB row by row; shift is log2 of the width.
 */
public class P3DTexture {

	boolean loaded;
	public boolean enable;
	int width, height, shift;
	int[] texel;
	
	// An image that can't be read is reported and leaves the texture unloaded.
	public void loadImage(URL url) {
		try {
			// ImageIO.read gives null for a format it can't read, and the resulting
			// NullPointerException lands in the catch.
			BufferedImage img = ImageIO.read(url);
			width = img.getWidth();
			height = img.getHeight();
			texel = img.getRGB(0, 0, width, height, null, 0, width);
			// A width of 64 gives shift 6.
			shift = Integer.numberOfTrailingZeros(width);
			// Set last, so a failure in any step above leaves it false.
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
