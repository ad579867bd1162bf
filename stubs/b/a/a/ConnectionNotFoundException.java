// Stands in for the phone Java (MIDP) io ConnectionNotFoundException: no handler for a URL.
package b.a.a;

import java.io.IOException;

public final class ConnectionNotFoundException extends IOException {
}
