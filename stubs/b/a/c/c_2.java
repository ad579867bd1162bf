// Stands in for the phone Java (MIDP) media Manager: makes a Player that plays nothing.
package b.a.c;

import java.io.InputStream;

public final class c_2 {
   // createPlayer(stream, contentType)
   public static e a(InputStream stream, String type) {
      return new e();
   }
}
