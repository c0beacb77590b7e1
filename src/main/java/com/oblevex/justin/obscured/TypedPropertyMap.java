package com.oblevex.justin.obscured;

/**
 * Base class for type-safe property map implementations.
 *
 * Subclasses must specify source and destination type arguments when
 * extending this class.
 *
 * @param <S>
 *            the source type
 * @param <D>
 *            the destination type
 */
public abstract class TypedPropertyMap<S, D> {

  public Class<S> sourceType;

  public Class<D> destinationType;

  /**
   * Constructs a typed property map.
   */
  public TypedPropertyMap() {
    // Resolved against the runtime subclass, so the type arguments must be fixed in its extends
    // clause.
    Class<?>[] typeArguments = TypeResolver.resolveArguments(TypedPropertyMap.class, getClass());
    Preconditions.checkDeclared(typeArguments, "Must declare source type argument <S> and destination type argument <D> for PropertyMap");

    // Index 0 is S and index 1 is D, in declaration order.
    @SuppressWarnings("unchecked")
    Class<S> sTmp = (Class<S>) typeArguments[0];
    sourceType = sTmp;
    @SuppressWarnings("unchecked")
    Class<D> dTmp = (Class<D>) typeArguments[1];
    destinationType = dTmp;
  }
}
