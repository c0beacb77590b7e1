package com.oblevex.justin.obscured;

/**
 * Base interface for every element that has a type.
 *
 */
public interface TypedElement extends Element {
  /**
   * Returns this element's type.
   */
  AbstractKotlinType getType();

  /**
   * Redeclared from Element with the same signature.
   */
  @Override
  ElementDescriptor getDescriptor();
}
