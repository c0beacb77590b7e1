package com.oblevex.justin.obscured;

/**
 * Calls back to {@link TaskRunner} to run tasks.
 */
public final class DelegatingRunnable implements Runnable {
  public final TaskRunner owner;

  public DelegatingRunnable(TaskRunner owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Every run delegates to the same owner; the second argument is always null.
    TaskRunner.runTask(owner, null);
  }
}
