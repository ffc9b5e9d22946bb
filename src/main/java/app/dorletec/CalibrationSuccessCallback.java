/*
 * Mapper for a calibration fetch: it casts the result to bytes, passes them to
 * KeyManager.handleCalibration, and only then calls onCalibrationSuccess on the owner's callback.
 */
package app.dorletec;

import kpp.callback.Mapper;

public class CalibrationSuccessCallback implements Mapper {
  public final CalibrationStep step;

  public CalibrationSuccessCallback(CalibrationStep step)
  {
    this.step = step;
  }

  @Override
  public Object onSuccess(Object data) throws Exception
  {
    byte[] calibrationData = (byte[])data;
    KeyManager.handleCalibration(this.step.owner.owner, calibrationData);

    this.step.owner.callback.onCalibrationSuccess();

    return null;
  }
}
