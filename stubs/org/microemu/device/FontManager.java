// Stands in for the emulator's FontManager type.
package org.microemu.device;

public interface FontManager {
}
