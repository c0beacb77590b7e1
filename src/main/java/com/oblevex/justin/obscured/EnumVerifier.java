package com.oblevex.justin.obscured;

public final class EnumVerifier implements EnumValueVerifier {

  public static final EnumValueVerifier INSTANCE = new EnumVerifier();

  @Override
  public final boolean isInRange(int u) {
    return ValueTypes.forNumber(u) != 0;
  }
}
