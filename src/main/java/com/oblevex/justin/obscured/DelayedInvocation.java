package com.oblevex.justin.obscured;

/**
 * An invocation of {@link ValueRecorder#recordValue(String, String, Object, long)}
 * with the captured arguments.
 */
public final class DelayedInvocation implements Runnable {
  public final ValueRecorder target;

  public final String name;

  public final String category;

  public final Object value;

  public final long time;

  /**
   * Arguments are captured here. The recorded time is the one passed in, not the moment run()
   * executes, so a queued call keeps its original time.
   */
  public DelayedInvocation(ValueRecorder target, String name, String category,
      Object value, long time) {
    this.target = target;
    this.name = name;
    this.category = category;
    this.value = value;
    this.time = time;
  }

  /**
   * Forwards the captured arguments to the target.
   *
   * @see ValueRecorder#recordValue(String, String, Object, long)
   */
  @Override
  public final void run() {
    target.recordValue(name, category, value, time);
  }
}
