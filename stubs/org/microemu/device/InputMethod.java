// Stands in for the emulator's InputMethod type.
package org.microemu.device;

public interface InputMethod {
}
