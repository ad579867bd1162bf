// Stands in for the emulator's Android InputMethod. The canvas made current (b.a.b.a.GameCanvas)
// takes the view's key and touch events itself, so nothing is called here.
package org.microemu.android.device;

public final class AndroidInputMethod implements org.microemu.device.InputMethod {
}
