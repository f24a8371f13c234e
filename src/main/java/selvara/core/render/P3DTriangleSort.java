package selvara.core.render;

import java.util.Comparator;

// Farthest first, so the nearest triangle is drawn last.
public class P3DTriangleSort implements Comparator<P3DTriangle> {

	@Override
	public int compare(P3DTriangle t1, P3DTriangle t2) {
		// Arguments are swapped, so a larger z sorts first.
		return Float.compare(t2.z, t1.z);
	}
	
}
