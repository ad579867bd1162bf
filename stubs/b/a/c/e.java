// Stands in for the phone Java (MIDP) media Player: a device, so a plain stand-in that keeps its
// state (started, closed, loop count, volume level) and plays nothing.
package b.a.c;

public final class e {
   boolean started;
   boolean closed;
   int loopCount = 1;
   private final b.a.c.a.a_2 volume = new b.a.c.a.a_2();

   // setLoopCount
   public void a(int count) {
      this.loopCount = count;
   }

   // getControl("VolumeControl")
   public b.a.c.a.a_2 a() {
      return this.volume;
   }

   // start
   public void b() {
      this.started = true;
   }

   // close
   public void c() {
      this.started = false;
      this.closed = true;
   }
}
