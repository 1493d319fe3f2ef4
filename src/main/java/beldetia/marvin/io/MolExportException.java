package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be exported.
 *
 */
public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause, such as an IOException or an invalid option.
     */
    public MolExportException(String message, Throwable cause) {

        super(message, cause);
    }
}
