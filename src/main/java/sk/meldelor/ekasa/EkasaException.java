package sk.meldelor.ekasa;

/**
 * Error in eKasa data, e.g. a message that fails validation before sending. The message is
 * shown to the user as it is.
 */
public class EkasaException extends RuntimeException {
    public EkasaException(String message) {
        super(message);
    }
}
