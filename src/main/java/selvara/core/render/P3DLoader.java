package selvara.core.render;

import java.awt.Component;

public abstract class P3DLoader {

	// the component whose class resolves the paths, and the model file's folder
	protected Component c;
	protected String dir;
	
	public abstract P3DModel loadModel(Component c, String path);
	
}
