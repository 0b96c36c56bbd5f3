/*
 * Bundles an HTTP connection with its input and output data streams; all three start null until a
 * caller sets them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class ServerConnection {
    public HttpConnection          connection = null;
    public DataInputStream       input = null;
    public DataOutputStream        output = null;

    public ServerConnection() {
    }
}
