package com.fennetix.libtask.annotation;

import app.task.Task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime, so that TaskManager.register reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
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
