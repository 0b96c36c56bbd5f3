/*
 * Groups an HTTP connection with its data streams; each field starts null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HttpSession {
	public HttpConnection connection = null;
	public DataInputStream  input = null;
	public DataOutputStream output = null;
}
