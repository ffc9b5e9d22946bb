package app.telteno.wrapper.core.result;

/**
 * Result of an authorisation request.
 */
public class AuthorizeResult {
}
