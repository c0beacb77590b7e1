/*
 * Wraps a boolean read from a NativeRealmAny, and builds a fresh native value from the stored
 * Boolean when asked.
 */
package com.oblevex.justin.obscured;

import io.realm.internal.core.NativeRealmAny;

public final class RealmAnyBoolean extends PrimitiveRealmAnyOperator {

  public RealmAnyBoolean(NativeRealmAny nativeRealmAny) {
    super(Boolean.valueOf(nativeRealmAny.asBoolean()), RealmAnyValue.Type.BOOLEAN, nativeRealmAny);
  }

  @Override
  public NativeRealmAny createNativeRealmAny() {
    return new NativeRealmAny(super.getValue(Boolean.class));
  }
}
