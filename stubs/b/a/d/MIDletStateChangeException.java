// Stands in for the phone Java (MIDP) MIDletStateChangeException, thrown by startApp.
package b.a.d;

public class MIDletStateChangeException extends Exception {
}
