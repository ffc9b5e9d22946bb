package app.dorletec;

import kpp.callback.ResultCallback;
import kpp.callback.Resolver;

/**
 * Waits for the calibration data the app downloads; the controller's calibrationSource delivers
 * it to the calibration this step belongs to.
 */
public class CalibrationStep implements Resolver<byte[]> {
    public final KeyManager.Calibration owner;

    public CalibrationStep(KeyManager.Calibration owner) {
        this.owner = owner;
    }

    @Override
    public void start(ResultCallback<byte[]> callback) {
        // Parks the promise's callback on the calibration, where calibrationSource completes it
        // once the app delivers the data.
        owner.result = callback;
    }
}
