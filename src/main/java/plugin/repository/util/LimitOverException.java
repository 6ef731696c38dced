package plugin.repository.util;

/**
 * Signals that a limit has been exceeded.
 */
public class LimitOverException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so throwing methods need not declare it.
	 */
	public LimitOverException() {
        super();
    }

    public LimitOverException(String message) {
        super(message);
    }
}
