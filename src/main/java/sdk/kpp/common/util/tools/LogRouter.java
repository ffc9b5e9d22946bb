package sdk.kpp.common.util.tools;

/**
 * Where the SDK's own log lines go once an app has registered its log callback.
 */
public class LogRouter {
    /**
     * This stays null until a callback is assigned, so readers must allow for null.
     */
    public static Sink sink;

    public interface Sink {
        void log(String tag, String msg);
    }
}
