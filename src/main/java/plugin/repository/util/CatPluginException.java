package plugin.repository.util;

/**
 * A plugin failure with its code: 1 means the repository's row is locked by a running sync.
 */
public class CatPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CatPluginException(int errorCode) {
		super("CatPluginException errorCode=" + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
