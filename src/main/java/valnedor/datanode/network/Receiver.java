package valnedor.datanode.network;

import valnedor.datanode.easy.EasyNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Scanner;

/**
 * Receiver is responsible for receiving any and all information sent over a
 * network connection. When receiving it also will forward data to other
 * connections if this is a server and it is hosting other clients
 * 
 */
/*
 * The receiving class is meant to run in a separate thread. It is constantly
 * waiting to receive data from a single connection. When it does get data that
 * was has been sent it will send it on to the node that manages all scheduling
 * locks and has the controlling hier-archical changes. If the current node is a
 * server any data received is also forwarded to Connections with other clients
 * in the conns list.
 */
class Receiver implements Runnable {
	private Scanner s;
	private EasyNode parent;
	private List<Connection> conns;
	private Connection conn;
	private NumberFormat form;

	/**
	 * Creates a receiver to use the given InputStream to read data off the
	 * network.
	 * 
	 * @param in
	 *            The stream from a connection to listen to
	 * @param parent
	 *            The EasyNode to pass along all data changes that are received
	 *            by this Receiver
	 * @param conns
	 *            The list of all connections from a server to send data to
	 *            other clients. If this is null it will not forward the changes
	 *            it receives. This is used to allow multiple clients to
	 *            communicate with eachother through a single server.
	 * @param conn
	 *            The connection that this receiver listens too. This is used to
	 *            make sure we do not resend any data we received from that
	 *            connection because it has already received that data.
	 * @param form
	 *            A number format used to properly parse floats.
	 */
	public Receiver(InputStream in, EasyNode parent, List<Connection> conns,
			Connection conn, NumberFormat form) {
		// The platform default charset is used here and by the Sender's PrintWriter, so both peers
		// need the same one for non-ASCII ids and strings.
		s = new Scanner(new InputStreamReader(in));
		// The delimeter is used to separate ids and the type declaration from
		// the actual data
		s.useDelimiter("#");
		this.parent = parent;
		this.conns = conns;
		this.conn = conn;
		this.form = form;
	}

	/**
	 * Closes this receiver and the scanner
	 */
	public void close() {
		s.close();
	}

	@Override
	public void run() {
		// Reads updates until the connection has no more input
		while (s.hasNext()) {
			// Data is sent as: id#S#data# for a string
			// id#I#data# for an int
			// id#B#data# for a boolean
			// id#F#data# for a float
			// id#E#data# for a string holding #, written as %23 (and % as %25)
			String id = s.next();
			// Stays null when the type tag is unknown or a float fails to parse. That null is
			// still passed on below.
			Object data = null;
			// Sees what type of data follows the # after the id
			switch (s.next()) {
			case "S":
				// If it is a string just reads in the next token to get the data
				data = s.next();
				break;
			// Undoes the Sender's escapes in reverse order. For example, "50%#" arrives as
			// "50%25%23", becomes "50%25#" and then "50%#".
			case "E":
				// A string that held the delimiter gets its escapes back
				data = s.next().replace("%23", "#").replace("%25", "%");
				break;
			case "I":
				// If it is an int then it just reads an int
				data = s.nextInt();
				break;
			case "B":
				// If it is a boolean then it just reads in the boolean value
				data = s.nextBoolean();
				break;
			case "F":
				// If it is a float it needs to get the float and parse it with
				// the appropriate number format so it understands the numbers
				try {
					data = form.parse(s.next()).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Loop until you succesfully change the value
			while (!parent.c(id, data)) {
			}
			// If this has client connections it will forward any incoming
			// changes to that client
			if (conns != null) {
				// Only a server passes a list, so only a server relays updates between its
				// clients.
				for (Connection connection : conns) {
					// Identity comparison leaves out the connection the update arrived on.
					if (connection != conn) {
						try {
							connection.put(id, data);
						} catch (IOException e) {
							System.out.println("Couldn't resend " + id + " = "
									+ data);
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Reached when the peer ends the stream or the socket is closed under the Scanner.
		System.out.println("Escaped the scanner");
	}
}
