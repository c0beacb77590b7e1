/*
 * Maps any source value to a Boolean for ModelMapper by matching its lowercased text against fixed
 * true and false word lists. match decides whether this converter applies, and convert does the
 * lookup, returning null for null or empty text.
 */
package com.oblevex.justin.obscured;

import org.modelmapper.spi.ConditionalConverter;
import org.modelmapper.spi.MappingContext;

/** Converts Strings to booleans. */
public class BooleanConverter implements ConditionalConverter<Object, Boolean> {
  public static final String[] trueStrings = { "true", "yes", "y", "on", "1" };

  public static final String[] falseStrings = { "false", "no", "n", "off", "0" };

  @Override
  public MatchResult match(Class<?> sourceType, Class<?> destinationType) {
    // FULL only when both sides are boolean types; any other source mapped to a Boolean gets
    // PARTIAL, so text such as "Yes" still reaches convert.
    return (destinationType == Boolean.class || destinationType == Boolean.TYPE) ? ((sourceType == Boolean.class || sourceType == Boolean.TYPE) ? MatchResult.FULL
        : MatchResult.PARTIAL)
        : MatchResult.NONE;
  }

  @Override
  public Boolean convert(MappingContext<Object, Boolean> context) {
    Object source = context.getSource();
    if (source == null)
      return null;

    String stringValue = source.toString().toLowerCase();
    if (stringValue.length() == 0)
      return null;

    for (int i = 0; i < trueStrings.length; i++)
      if (trueStrings[i].equals(stringValue))
        return Boolean.TRUE;

    for (int i = 0; i < falseStrings.length; i++)
      if (falseStrings[i].equals(stringValue))
        return Boolean.FALSE;

    // Text in neither list, such as "maybe", ends here.
    throw new ConversionException().withValues(context.getSource(), context.getDestinationType())
        .build();
  }
}
