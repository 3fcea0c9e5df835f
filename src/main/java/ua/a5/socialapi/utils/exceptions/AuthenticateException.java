package ua.a5.socialapi.utils.exceptions;

/**
 * Thrown by a share method of an API that is not signed in.
 */
public class AuthenticateException extends RuntimeException {
}
