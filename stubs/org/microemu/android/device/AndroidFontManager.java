// Stands in for the emulator's Android FontManager. Fonts (platform.ui.graphics.Font) pick their
// pixel sizes themselves, so nothing is called here.
package org.microemu.android.device;

import android.util.DisplayMetrics;

public final class AndroidFontManager implements org.microemu.device.FontManager {
   public AndroidFontManager(DisplayMetrics metrics) {
   }
}
