/*
 * Message type with presence bits for its scalar fields and a copy-on-write list of nested
 * messages of the same type. Setters and clearers are static methods that change a given message
 * in place, and getters read the fields directly. dynamicMethod dispatches runtime requests by
 * integer code. A shared default instance, created and registered in the static initializer, backs
 * getDefaultInstance, builder() and clearDescription.
 */
package com.oblevex.justin.obscured;

import java.util.List;

/**
 * Protobuf-lite message with a label, a description, numeric values and nested items.
 */
public final class LabeledMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
  private static final LabeledMessage DEFAULT_INSTANCE;
  /**
   * Presence bits: 1 label, 2 description, 4 timestamp, 8 ratio, 0x10 numberValue.
   */
  private int bitField0;
  private double numberValue_;
  private float ratio_;
  private ProtobufList items_;
  private long timestamp_;
  private String label_;
  private String description_;

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    // Tracing the codes: 1 returns byte 1, 3 returns message info built from DEFAULT_INSTANCE, 4 a
    // new empty message, 5 a new builder, 6 DEFAULT_INSTANCE, and any other code returns null.
    int n = method - 1;
    if (n != 0) {
      if (n != 2) {
        if (n != 3) {
          if (n != 4) {
            if (n != 5) {
              return null;
            } else {
              return DEFAULT_INSTANCE;
            }
          } else {
            return new LabeledMessageBuilder(null);
          }
        } else {
          return new LabeledMessage();
        }
      } else {
        Object[] objectArray = new Object[]{"", "", "", "", "", "", "", LabeledMessage.class};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objectArray);
      }
    }
    return (byte)1;
  }

  public LabeledMessage() {
    label_ = "";
    description_ = "";
    items_ = GeneratedMessageLite.emptyProtobufList();
  }

  public static void setNumberValue(LabeledMessage message, double numberValue) {
    message.bitField0 |= 0x10;
    message.numberValue_ = numberValue;
  }

  public final double getNumberValue() {
    return numberValue_;
  }

  public static void clearNumberValue(LabeledMessage message) {
    // 0xFFFFFFEF is every bit except 0x10, so only numberValue's presence bit is cleared.
    message.bitField0 &= 0xFFFFFFEF;
    message.numberValue_ = 0.0;
  }

  public final boolean hasNumberValue() {
    return (bitField0 & 0x10) != 0;
  }

  public final float getRatio() {
    return ratio_;
  }

  public final boolean hasRatio() {
    return (bitField0 & 8) != 0;
  }

  public final int getItemsCount() {
    return items_.size();
  }

  /**
   * The list starts as the shared empty list from the constructor or clearItems; the first
   * mutation swaps in a modifiable copy, so the shared list is never changed.
   */
  public final void ensureItemsIsMutable() {
    ProtobufList items = items_;
    if (!items.isModifiable()) {
      items_ = GeneratedMessageLite.mutableCopy(items);
    }
  }

  public static void addItems(LabeledMessage message, LabeledMessage labeledMessage) {
    // getClass() throws NullPointerException on a null item before the list is touched.
    labeledMessage.getClass();
    message.ensureItemsIsMutable();
    message.items_.add(labeledMessage);
  }

  public static void addAllItems(LabeledMessage message, Iterable iterable) {
    message.ensureItemsIsMutable();
    AbstractMessageLite.addAll(iterable, message.items_);
  }

  /**
   * Repeated items have no presence bit, so clearing only replaces the list.
   */
  public static void clearItems(LabeledMessage message) {
    message.items_ = GeneratedMessageLite.emptyProtobufList();
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public final List getItemsList() {
    return items_;
  }

  public static void setTimestamp(LabeledMessage message, long timestamp) {
    message.bitField0 |= 4;
    message.timestamp_ = timestamp;
  }

  public final long getTimestamp() {
    return timestamp_;
  }

  public static void clearTimestamp(LabeledMessage message) {
    // 0xFFFFFFFB clears only bit 4, timestamp's presence flag.
    message.bitField0 &= 0xFFFFFFFB;
    message.timestamp_ = 0L;
  }

  public final boolean hasTimestamp() {
    return (bitField0 & 4) != 0;
  }

  public static void setLabel(LabeledMessage message, String string) {
    // Rejects a null label with NullPointerException before the presence bit is set.
    string.getClass();
    message.bitField0 |= 1;
    message.label_ = string;
  }

  public final String getLabel() {
    return label_;
  }

  public final boolean hasLabel() {
    return (bitField0 & 1) != 0;
  }

  public static void setDescription(LabeledMessage message, String string) {
    string.getClass();
    message.bitField0 |= 2;
    message.description_ = string;
  }

  public static void clearDescription(LabeledMessage message) {
    message.bitField0 &= 0xFFFFFFFD;
    // 0xFFFFFFFD clears only bit 2; the text goes back to the default instance's description,
    // which its constructor set.
    message.description_ = DEFAULT_INSTANCE.description_;
  }

  public final String getDescription() {
    return description_;
  }

  public final boolean hasDescription() {
    return (bitField0 & 2) != 0;
  }

  public static LabeledMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static LabeledMessageBuilder builder() {
    return (LabeledMessageBuilder)DEFAULT_INSTANCE.createBuilder();
  }

  static {
    // Built before any other use of the class, so every method that reads DEFAULT_INSTANCE sees it
    // already registered.
    LabeledMessage labeledMessage = new LabeledMessage();
    DEFAULT_INSTANCE = labeledMessage;
    GeneratedMessageLite.registerDefaultInstance(LabeledMessage.class, labeledMessage);
  }
}
