package app.dorletec;

import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class CalibrationFailureCallback implements Recoverer {
  public final CalibrationStep sourceCallback;

  public CalibrationFailureCallback(CalibrationStep v1)
  {
    sourceCallback = v1;
  }

  @Override
  public Object onFailure(Exception e) throws Exception
  {
    // Non-KPP errors are reported with the generic code 255.
    if ((e instanceof KPPException)) {
      sourceCallback.owner.callback.onCalibrationFailure((KPPException)e);
    } else {
      sourceCallback.owner.callback.onCalibrationFailure(new KPPException(255, "Get calibration data failure"));
    }

    return null;
  }
}
