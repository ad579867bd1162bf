// Stands in for the phone Java (MIDP) media Manager: makes a Player that plays nothing.
package b.a.c;

import java.io.InputStream;

public final class Manager {
   public static Player createPlayer(InputStream stream, String type) {
      return new Player();
   }
}
