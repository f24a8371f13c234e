/*
 * A checked exception that carries only a message text.
 */
package selvara.core.render.exception;

public class P3DNullLightException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public P3DNullLightException(String message) {
		super(message);
	}
	
}
