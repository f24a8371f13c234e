/*
 * A checked exception that carries a message and, optionally, the underlying cause.
 */
package selvara.core.render.exception;

public class P3DModelLoadException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public P3DModelLoadException(String message) {
		super(message);
	}
	
	public P3DModelLoadException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
