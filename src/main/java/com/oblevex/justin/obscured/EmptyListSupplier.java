/*
 * Supplier whose get() always returns the result of ImmutableListFactory.empty(); INSTANCE gives
 * callers one shared supplier object.
 */
package com.oblevex.justin.obscured;

import java.util.List;

public final class EmptyListSupplier implements Supplier {

  public static final EmptyListSupplier INSTANCE = new EmptyListSupplier();

  @Override
  public final Object get() {
    List matcher;

    matcher = ListDefaults.VALUES;
    return ImmutableListFactory.empty();
  }
}
