package valnedor.datanode.network;

import java.net.Socket;

/**
 * An interface meant to be implemented to listen when connection events occur.
 *
 */
public interface ConnectListener {
	/**
	 * Called when a connection is established with a server.
	 */
	public void connected();
	
	/**
	 * Called when a client connects to a server that is hosting.
	 * 
	 * @param sock The socket used to connect to the client.
	 */
	public void clientConnected(Socket sock);
}
