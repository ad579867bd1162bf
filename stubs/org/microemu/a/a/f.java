// Stands in for the emulator's Android FontManager. Fonts (platform.ui.graphics.Font) pick their
// pixel sizes themselves, so nothing is called here.
package org.microemu.a.a;

import android.util.DisplayMetrics;

public final class f implements org.microemu.b.e {
   public f(DisplayMetrics metrics) {
   }
}
