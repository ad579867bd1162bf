// Stands in for the emulator's InputMethod type.
package org.microemu.b;

public interface f {
}
