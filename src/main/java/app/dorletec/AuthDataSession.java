/*
 * Makes the BLE session produce its authentication data through the DkfBase helper; the class is
 * abstract, so a concrete subclass is still needed.
 */
package app.dorletec;

import app.transport.link.BleSession;
import app.transport.link.LinkHandler;
import app.transport.link.LinkConfig;
import app.transport.link.LinkListener;

import com.fennetix.ble_sdk.ble.data.BleDevice;
import com.fennetix.dkfjava.api.DkfBase;

public abstract class AuthDataSession extends BleSession
{
    public AuthDataSession(final BleDevice bleDevice, final LinkListener listener, final LinkHandler handler, final LinkConfig config, final int mode) {
        super(bleDevice, listener, handler, config, mode);
    }
    
    /**
     * Passes the type and buffer straight to DkfBase.bleAuthDataGen and returns its int result
     * unchanged.
     */
    @Override
    public int generateAuthData(final int type, final byte[] data) {
        return DkfBase.bleAuthDataGen(type, data);
    }
}
