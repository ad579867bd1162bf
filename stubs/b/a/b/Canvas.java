// Stands in for the phone Java (MIDP) lcdui Canvas: the show and hide callbacks that the
// Display (b.a.b.Display) calls on the canvas it makes current.
package b.a.b;

public abstract class Canvas {
   protected abstract void hideNotify();

   protected abstract void showNotify();
}
