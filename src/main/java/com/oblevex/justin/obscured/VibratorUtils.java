/*
 * Vibrates the device once for the given number of milliseconds using the system vibrator service.
 */
package com.oblevex.justin.obscured;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {
    public static void vibrate(Context c,long milliseconds){
        Vibrator vibrator=(Vibrator ) c.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
