package app.telteno.wrapper.core.result;

/**
 * Result of an init task.
 */
public class InitResult {
}
