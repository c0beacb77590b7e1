package com.oblevex.justin.obscured;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class PrecomputedTextHelper {

  /**
   * Creates a {@link PrecomputedText.Params.Builder} for the given paint.
   * @param paint  The {@link TextPaint}
   * @return  {@link PrecomputedText.Params.Builder}
   */
  public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
    // Returns a new builder on each call. PrecomputedText needs API level 28, so callers must
    // check the SDK version first.
    return new PrecomputedText.Params.Builder(paint);
  }
}
