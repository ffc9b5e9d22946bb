package kpp.callback;

/**
 * An action run by {@link ActionResolver}
 */
public interface Action {
    /**
     * May throw any exception; whoever runs the action handles it.
     */
    void execute() throws Exception;
}
