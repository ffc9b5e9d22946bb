package com.fennetix.libtask.annotation;

import app.task.Task;

/**
 * Declares no retention, so it defaults to class retention and cannot be read by reflection at
 * runtime.
 */
public @interface After {

  /**
   * Dependent task type.
   */
  Class<? extends Task> value();

  /**
   * Set whether to cascade fail when the dependent task is failure.
   */
  boolean cascadeFail();
}
