// Stands in for the phone Java (MIDP) media VolumeControl: keeps the level; audio plays nothing.
package b.a.c.a;

public final class a_2 {
   int level = 100;

   // setLevel
   public void a(int level) {
      this.level = level;
   }
}
