/*
 * Recoverer that reports a failed calibration fetch to the callback reached through step.owner; a
 * KPPException is passed on unchanged, and any other exception is replaced by a KPPException with
 * code 255.
 */
package app.dorletec;

import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class CalibrationFailureCallback implements Recoverer {
  public final CalibrationStep step;

  public CalibrationFailureCallback(CalibrationStep step)
  {
    this.step = step;
  }

  @Override
  public Object onFailure(Exception e) throws Exception
  {
    if ((e instanceof KPPException)) {
      step.owner.callback.onCalibrationFailure((KPPException)e);
    } else {
      step.owner.callback.onCalibrationFailure(new KPPException(255, "Get calibration data failure"));
    }

    return null;
  }
}
