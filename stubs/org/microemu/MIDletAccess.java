// Stands in for the emulator's MIDletAccess: the way in to a MIDlet's life cycle.
package org.microemu;

import b.a.d.MIDletStateChangeException;

public abstract class MIDletAccess {
   public abstract void startApp() throws MIDletStateChangeException;
}
