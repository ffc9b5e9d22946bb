package app.dorletec;

import app.transport.callback.BleLogListener;
import app.transport.callback.LogEntry;

/**
 * Forwards BLE transport log entries to the service logger at debug level under the DorleTecManager
 * tag.
 */
public class LogCallback extends BleLogListener
{
    public final HeartFailureHandler owner;
    
    public LogCallback(final HeartFailureHandler owner) {
        this.owner = owner;
    }
    
    @Override
    public void onLog(final LogEntry entry) {
        final SwitchableLogger logger = this.owner.owner.kppService.logger;
        final String message = entry.message;
        if (logger.enabled) {
            logger.delegate.logDebugMessage("DorleTecManager", message);
        }
    }
}
