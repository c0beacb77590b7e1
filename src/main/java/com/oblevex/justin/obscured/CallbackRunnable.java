package com.oblevex.justin.obscured;

/**
 * An internal ASYNC result runnable for {@link ResultDispatcher}.
 */
public final class CallbackRunnable implements Runnable {
  public final ResultDispatcher owner;

  public final AsyncResult result;

  public CallbackRunnable(ResultDispatcher owner, AsyncResult result) {
    this.owner = owner;
    this.result = result;
  }

  /**
   * Dispatches the result to the owner's listener, if one is set.
   */
  @Override
  public final void run() {
    // The listener is checked and called under the owner's lock, so it runs while that lock is
    // held.
    synchronized (ResultDispatcher.getLock(owner)) {
      // Without the null check, a dispatcher with no listener would throw here.
      if (ResultDispatcher.getListener(owner) != null) {
        ResultDispatcher.getListener(owner).onResult(this.result);
      }
    }
  }
}
