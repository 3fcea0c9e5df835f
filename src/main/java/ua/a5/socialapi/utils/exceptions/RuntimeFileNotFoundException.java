package ua.a5.socialapi.utils.exceptions;

import java.io.FileNotFoundException;

/**
 * An image file that could not be read or written, carried through code that declares no checked
 * exceptions.
 */
public class RuntimeFileNotFoundException extends RuntimeException {

    public RuntimeFileNotFoundException(FileNotFoundException cause) {
        // The original exception is kept as the cause, so its message and trace survive.
        super(cause);
    }
}
