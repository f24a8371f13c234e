/*
 * A checked exception that carries only a message text.
 */
package selvara.core.render.exception;

public class P3DLightAddException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public P3DLightAddException(String message) {
		super(message);
	}
	
}
