// Stands in for the phone Java (MIDP) lcdui Canvas: the show and hide callbacks that the
// Display (b.a.b.h) calls on the canvas it makes current.
package b.a.b;

public abstract class Canvas {
   // hideNotify
   protected abstract void b();

   // showNotify
   protected abstract void s();
}
