// Stands in for the emulator's FontManager type.
package org.microemu.b;

public interface e {
}
