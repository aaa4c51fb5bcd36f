package valnedor.datanode.network;

import valnedor.datanode.easy.EasyNode;

import java.io.IOException;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * The Connection class will manage a single connection to another node. It is
 * made to set up the connection whether it is acting as a server or a client.
 * It will then pass differnet data along from the separated thread to forward
 * data into the heirarchy above it. This class is also responsible for closing
 * or cleaning up any used resources.
 */
public final class Connection {
	private Sender sender;
	private Receiver receiver;
	private Socket sock;

	/**
	 * Creates a Connection object with the given socket. This sets up a sender
	 * and receiver thread to communicate between this node and a connected one.
	 * 
	 * @param sock
	 *            The connection to send and receive data from.
	 * @param parent
	 *            The node to pass the data along to from the receiver thread.
	 * @param conns
	 *            If this is a connection to a client on a server this parameter
	 *            is the list of all connections to all clients. If the
	 *            parameter is null this does not forward the information to
	 *            other Connections.
	 * @param sendInterval
	 *            The number of milliseconds to wait between sending network
	 *            updates. If the interval is 0 then the data is sent as soon as
	 *            possible.
	 * @throws IOException
	 *             If there are any problems creating the resources used for
	 *             communication.
	 */
	public Connection(Socket sock, EasyNode parent, List<Connection> conns,
			int sendInterval) throws IOException {

		// Kept so close() can shut the socket and end the receiver's blocking read.
		this.sock = sock;
		// Locale.US is fixed so both ends use '.' for decimals and ',' for grouping whatever their
		// default locale. For example, 1234.5f goes out as "1,234.5" and parses back to 1234.5.
		// The Sender and Receiver share this one instance.
		NumberFormat form = NumberFormat.getInstance(Locale.US);
		// all the digits, so a float arrives as it was sent
		form.setMaximumFractionDigits(Integer.MAX_VALUE);

		sender = new Sender(sock.getOutputStream(), sendInterval, form);
		// The receiver gets this Connection only to recognise updates that came in on it, so they
		// are not echoed back to the same peer.
		receiver = new Receiver(sock.getInputStream(), parent, conns, this,
				form);
		(new Thread(receiver)).start();

	}

	/**
	 * Queues data to be sent over the network. Takes Objects and forwards them
	 * to less general function.
	 * 
	 * @param id
	 *            The ID of the data being sent. This must be a valid one within
	 *            the network.
	 * @param data
	 *            The data being sent. Must be String, Integer, Boolean, or
	 *            Float and the data must be understood by the receiver. This
	 *            will queue the data to be sent out over the network interface.
	 * @throws IOException
	 *             If any problem occurs while sending the data.
	 */
	public void put(String id, Object data) throws IOException {
		// Only the four wire types are sent. Any other type, and null, matches no branch and is
		// dropped without an error.
		if (data instanceof String) {
			put(id, (String) data);
		} else if (data instanceof Integer) {
			put(id, ((Integer) data).intValue());
		} else if (data instanceof Boolean) {
			put(id, ((Boolean) data).booleanValue());
		} else if (data instanceof Float) {
			put(id, ((Float) data).floatValue());
		}
	}

	/**
	 * Forwards an ID and String across the network
	 * 
	 * @param id
	 *            The ID of the data being sent. This must be a valid one within
	 *            the network.
	 * @param data
	 *            The data being sent.
	 * @throws IOException
	 *             If the data cant be send for any reason
	 */
	public void put(String id, String data) throws IOException {
		sender.put(id, data);
	}

	/**
	 * Forwards an ID and an int across the network
	 * 
	 * @param id
	 *            The ID of the data being sent. This must be a valid one within
	 *            the network.
	 * @param data
	 *            The data to send.
	 * @throws IOException
	 *             If the data cant be send for any reason.
	 */
	public void put(String id, int data) throws IOException {
		sender.put(id, data);
	}

	/**
	 * Forwards an ID and boolean across the network
	 * 
	 * @param id
	 *            The ID of the data being sent. This must be a valid one within
	 *            the network.
	 * @param data
	 *            The data to send.
	 * @throws IOException
	 *             If the data cant be send for any reason.
	 */
	public void put(String id, boolean data) throws IOException {
		sender.put(id, data);
	}

	/**
	 * Forwards an ID and float across the network
	 * 
	 * @param id
	 *            The ID of the data being sent. This must be a valid one within
	 *            the network.
	 * @param data
	 *            The data to send.
	 * @throws IOException
	 *             If the data cant be send for any reason.
	 */
	public void put(String id, float data) throws IOException {
		sender.put(id, data);
	}

	/**
	 * Closes all threads and resources. A connection cannot be ended except
	 * through this method. Only call when all communication has finished.
	 */
	public void close() throws IOException {
		// Cancelling the timer first stops further scheduled writes to the socket that is about to
		// close. Updates still queued for the next tick are not sent.
		sender.close();
		// closing the socket ends a read the receiver is blocked in
		sock.close();
		// Closes the Scanner. This runs after the socket close, once the receiver's read has
		// already been ended.
		receiver.close();
	}

}
