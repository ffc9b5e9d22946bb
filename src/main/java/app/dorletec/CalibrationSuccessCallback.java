package app.dorletec;

import kpp.callback.Mapper;

public class CalibrationSuccessCallback implements Mapper {
  public final CalibrationStep sourceCallback;

  public CalibrationSuccessCallback(CalibrationStep v)
  {
    this.sourceCallback = v;
  }

  /**
   * Applies the calibration data to the controller before signalling success, so listeners see the
   * updated state.
   */
  @Override
  public Object onSuccess(Object data) throws Exception
  {
    byte[] serverResponse = (byte[])data;
    KeyManager.handleCalibration(this.sourceCallback.owner.owner, serverResponse);

    this.sourceCallback.owner.callback.onCalibrationSuccess();

    return null;
  }
}
