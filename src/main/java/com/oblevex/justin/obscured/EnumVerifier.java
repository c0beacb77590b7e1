/*
 * Range check for enum numbers: a number counts as in range when ValueTypes.forNumber returns
 * anything other than 0.
 */
package com.oblevex.justin.obscured;

public final class EnumVerifier implements EnumValueVerifier {

  public static final EnumValueVerifier INSTANCE = new EnumVerifier();

  @Override
  public final boolean isInRange(int number) {
    return ValueTypes.forNumber(number) != 0;
  }
}
