/*
 * Wraps another LogInterface and forwards each logging call only while enabled is true, so logging
 * can be switched off at run time without replacing the delegate. Callers in this package also
 * test enabled themselves and then call the delegate directly.
 */
package app.dorletec;

import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;

public class SwitchableLogger implements LogInterface
{
    /**
     * True after the one-argument constructor; flipping it affects every later call on this
     * wrapper.
     */
    public boolean enabled;
    public final LogInterface delegate;
    
    public SwitchableLogger(final LogInterface delegate) {
        this.enabled = true;
        this.delegate = delegate;
    }
    
    /**
     * The enabled argument overrides the default of true.
     */
    public SwitchableLogger(final LogInterface delegate, final boolean enabled) {
        this.enabled = true;
        this.delegate = delegate;
        this.enabled = enabled;
    }
    
    public void log(final String tag, final String msg) {
        if (enabled) {
            delegate.log(tag, msg);
        }
    }
    
    public void logVerboseMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logVerboseMessage(tag, msg);
        }
    }
    
    public void logDebugMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logDebugMessage(tag, msg);
        }
    }
    
    public void logInfoMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logInfoMessage(tag, msg);
        }
    }
    
    public void logWarnMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logWarnMessage(tag, msg);
        }
    }
    
    public void logErrorMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logErrorMessage(tag, msg);
        }
    }
    
    /**
     * Passes the throwable to the delegate's three-argument overload.
     */
    public void logErrorMessage(final String tag, final String msg, final Throwable t) {
        if (enabled) {
            delegate.logErrorMessage(tag, msg, t);
        }
    }
    
    public void logAssertMessage(final String tag, final String msg) {
        if (enabled) {
            delegate.logAssertMessage(tag, msg);
        }
    }
}
