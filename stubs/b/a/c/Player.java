// Stands in for the phone Java (MIDP) media Player: a device, so a plain stand-in that keeps its
// state (started, closed, loop count, volume level) and plays nothing.
package b.a.c;

public final class Player {
   boolean started;
   boolean closed;
   int loopCount = 1;
   private final b.a.c.a.VolumeControl volume = new b.a.c.a.VolumeControl();

   public void setLoopCount(int count) {
      this.loopCount = count;
   }

   // getControl("VolumeControl")
   public b.a.c.a.VolumeControl getControl() {
      return this.volume;
   }

   public void start() {
      this.started = true;
   }

   public void close() {
      this.started = false;
      this.closed = true;
   }
}
