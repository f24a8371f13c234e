/*
 * A checked exception that carries only a message text.
 */
package selvara.core.render.exception;

public class P3DPushPopException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public P3DPushPopException(String message) {
		super(message);
	}
	
}
