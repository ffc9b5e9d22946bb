package kpp.callback;

/**
 * Marker type for an action run by {@link ActionResolver}
 */
public interface Token {
    void execute() throws Exception;
}
