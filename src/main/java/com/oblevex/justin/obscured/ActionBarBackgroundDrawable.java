/*
 * Paints an ActionBarContainer's background by reading the container's own background drawables
 * and flags at draw time. In split mode only the split background is drawn and outlined. Otherwise
 * the main background is drawn, then the stacked background on top when the container is stacked.
 * Alpha and color filter requests are ignored, and opacity is reported as unknown.
 */
package com.oblevex.justin.obscured;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

public class ActionBarBackgroundDrawable extends Drawable {
        public final ActionBarContainer container;

        public ActionBarBackgroundDrawable(ActionBarContainer container) {
            this.container = container;
        }

        @Override
        public void draw(Canvas canvas) {
            // Flags are read on every draw, so changes to the container show on the next draw
            // without replacing this drawable.
            if (container.mIsSplit) {
                if (container.mSplitBackground != null) {
                    container.mSplitBackground.draw(canvas);
                }
            } else {
                if (container.mBackground != null) {
                    container.mBackground.draw(canvas);
                }
                // Drawn after the main background so that it appears over it, and only while the
                // container is in stacked mode.
                if (container.mStackedBackground != null && container.mIsStacked) {
                    container.mStackedBackground.draw(canvas);
                }
            }
        }

        /**
         * Unlike draw, the outline ignores the stacked background and comes only from the split or
         * main drawable; if that drawable is null, the outline is left untouched.
         */
        @Override
        public void getOutline(Outline outline) {
            if (container.mIsSplit) {
                if (container.mSplitBackground != null) {
                    container.mSplitBackground.getOutline(outline);
                }
            } else {
                if (container.mBackground != null) {
                    container.mBackground.getOutline(outline);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
