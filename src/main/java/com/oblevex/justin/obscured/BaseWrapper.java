package com.oblevex.justin.obscured;

/**
 * A wrapper around a {@link WrappedComponent}.
 */
public class BaseWrapper  extends AbstractWrapper {
  /**
   * Constructs a new wrapper.
   *
   * @param wrappedComponent the component to wrap
   */
  public BaseWrapper(WrappedComponent wrappedComponent) {
    // Adds nothing to AbstractWrapper; it only makes the wrapper instantiable.
    super(wrappedComponent);
  }

}
