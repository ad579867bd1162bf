// Stands in for the emulator's Android UI listener type that a View may implement.
package org.microemu.android;

public interface ViewListener {
}
