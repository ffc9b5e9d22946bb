package app.telteno.wrapper.core.task;

/**
 * Parameters of an init task.
 */
public class InitParam {
}
