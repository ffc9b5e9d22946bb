package app.telteno.wrapper.core.task;

/**
 * A request to authorise the given scene.
 */
public class AuthorizeRequest {
    /**
     * Public and mutable; it is 0 until assigned.
     */
    public int scene;
}
