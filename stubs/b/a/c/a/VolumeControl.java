// Stands in for the phone Java (MIDP) media VolumeControl: keeps the level; audio plays nothing.
package b.a.c.a;

public final class VolumeControl {
   int level = 100;

   public void setLevel(int level) {
      this.level = level;
   }
}
