package valnedor.datanode.network;

import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;
import valnedor.datanode.easy.EasyBlockingNode;
import valnedor.datanode.easy.EasyNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The NetworkNode class can be used as a node in a heirarchy that will
 * communicate across the network to a server or one or more clients. A node
 * should either connect to a server or host a server, it cannot be both at the
 * same time. If the node is hosting a server then the NetworkNode class is
 * responsible for managing all the connections. If the node is connected to a
 * server then this only passes data between the server and any local nodes. The
 * NetworkNode will pass along only those changes to data whose ids match a
 * regular expression.
 * 
 * 
 */
public class NetworkNode implements Node {

	private Node parent;
	private EasyNode node;

	private int sendInterval;
	private Server server;
	private List<Connection> conns;
	private List<ConnectListener> connListeners;
	private Connection conn;
	private String pattern;

	public NetworkNode(Node parent, String pattern, int sendInterval) {
		this.parent = parent;
		parent.addChild(this);
		this.connListeners = new CopyOnWriteArrayList<ConnectListener>();
		this.pattern = pattern;
		this.sendInterval = sendInterval;
		// Updates received from the network enter the hierarchy through this node. Outgoing
		// changes arrive through changeFromParent instead.
		node = new EasyBlockingNode(parent);
	}

	public NetworkNode(Node parent, String pattern, int sendInterval,
			ServerSocket srvSock) {
		this(parent, pattern, sendInterval);
		// The accept thread is started before this constructor returns.
		this.hostServer(srvSock);
	}

	public NetworkNode(Node parent, String pattern, int sendInterval, Socket sock)
			throws IOException {
		this(parent, pattern, sendInterval);
		// This overload does not notify connect listeners. None could have been added yet, because
		// the list was only just created.
		this.connectToServer(sock);
	}

	/**
	 * Sets the regular expression pattern to use for regulating which changes
	 * are forwarded across the network. To match on a string the pattern "."
	 * will match any character, the pattern ".*" will match the empty string
	 * and then any combination
	 * 
	 * @param pattern
	 *            The regex pattern to use to filter ids.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * @return The regular expression pattern that will be regulating which
	 *         changes to forward across the network
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param listener
	 *            The listener to be notified when any connections occur.
	 */
	public void addConnectListener(ConnectListener listener) {
		connListeners.add(listener);
	}

	/**
	 * @param listener
	 *            The listener to be removed.
	 */
	public void remConnectListener(ConnectListener listener) {
		connListeners.remove(listener);
	}

	/**
	 * Connects to the server found at the address and port specified by the
	 * parameters of the method. After connecting to the server it notifies all
	 * connect listeners.
	 * 
	 * @param address
	 *            An IP address or the DNS name of the server to connect to
	 * @param port
	 *            The port to connect on.
	 * @throws IOException
	 *             If any IO errors or intreuptions occur when trying to connect
	 */
	public void connectToServer(String address, int port) throws IOException {
		// Listeners are told only after the Connection exists and its receiver thread is running.
		// If the Socket or Connection throws, no listener is notified.
		connectToServer(new Socket(address, port));

		for (ConnectListener listener : connListeners) {
			listener.connected();
		}
	}

	/**
	 * After the socket has been set up this connects to the server
	 * 
	 * @param sock
	 *            The sock representing a connection to the server
	 * @throws IOException
	 *             if there is a problem using the socket;
	 */
	private void connectToServer(Socket sock) throws IOException {

		// A null list means a client never forwards what it receives to anyone else.
		conn = new Connection(sock, node, null, sendInterval);
	}

	/**
	 * Creates a server socket using the given port and then set this node as
	 * the host of that server
	 * 
	 * @param port
	 *            The port to host the server on
	 * @throws IOException
	 *             If the port is not available, or for other socket reasons
	 */
	public void hostServer(int port) throws IOException {
		hostServer(new ServerSocket(port));
	}

	/**
	 * After the server socket has been set up this allows connections to the
	 * server
	 * 
	 * @param srvSock
	 *            The socket representing the listening port of this program
	 */
	private void hostServer(ServerSocket srvSock) {

		// A copy-on-write list is used because the accept thread adds to it while receiver threads
		// and changeFromParent iterate over it. Each loop sees a snapshot and cannot throw
		// ConcurrentModificationException.
		conns = new CopyOnWriteArrayList<Connection>();
		server = new Server(srvSock);
		new Thread(server).start();
	}

	/**
	 * The class that is meant to run in its own thread. It will constantly
	 * listen to the ServerSocket and then if a connection is made it will
	 * create a Connection object specifically for the client.
	 */
	class Server implements Runnable {
		private ServerSocket sock;

		public Server(ServerSocket sock) {
			this.sock = sock;
		}

		@Override
		public void run() {
			// waits for clients to attempt to connect to the server
			while (!sock.isClosed()) {
				// Closing the ServerSocket makes accept throw a SocketException, which is caught
				// and printed here. The loop condition then ends the thread.
				try {
					// waits until any client attempts to connect and then sets
					// up a connection with it
					Socket client = sock.accept();
					// The client's receiver is already running before listeners are told, so its
					// updates may be applied and forwarded first.
					conns.add(new Connection(client, node, conns, sendInterval));
					for (ConnectListener listener : connListeners) {
						listener.clientConnected(client);
					}
				} catch (IOException e) {
					System.out.println("Something bad happened in a Server");
					e.printStackTrace();
				}
			}
		}

		public void close() throws IOException {
			sock.close();
		}
	}

	/**
	 * Closes all connections and sockets. The node will have to be
	 * reinitialized with one of the connect methods to anything of use.
	 * 
	 * @throws IOException
	 *             if an error occurs while closing anything.
	 */
	public void close() throws IOException {
		// The node must be hosting or connected before close() is called. Otherwise conn is null
		// at the client branch, including on a second close.
		if (server != null) {
			for (Connection conn : conns) {
				conn.close();
			}
			server.close();
			server = null;
		} else {
			conn.close();
			conn = null;
		}
	}

	/**
	 * @return The number of open connections to some server.
	 */
	public int connections() {
		if (server != null) {
			// Counts every client accepted so far. Nothing shown removes one from the list.
			return conns.size();
		} else if (conn != null) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	/**
	 * Sends the update across all open connections if the ID matches the pattern.
	 */
	public void changeFromParent(String id, Object data) {
		try {
			// The whole id must match. For example, "pos.*" matches "pos.x" but not "my.pos". The
			// pattern is recompiled on every call.
			if (Pattern.matches(pattern, id)) {
				if (server != null) {
					// The try block surrounds the whole loop, so an IOException from one client
					// skips every client after it for this update.
					for (Connection conn : conns) {
						conn.put(id, data);
					}
				} else if (conn != null) {
					conn.put(id, data);
				}
			}
		} catch (IOException e) {
			System.out.println("Couldn't send update " + id + " = " + data);
			e.printStackTrace();
		}
	}

	@Override
	public void addChild(Node child) {
		// Never do anything cuz we never have a child
		return;
	}

	/**
	 * This node stores no data of its own. Every query and change is delegated to the parent.
	 */
	@Override
	public int requestID() {
		return parent.requestID();
	}

	@Override
	public int getLockTime() {
		return parent.getLockTime();
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		parent.addChangeListener(listener);
	}

	@Override
	public void remChangeListener(ChangeListener listener) {
		parent.remChangeListener(listener);
	}

	@Override
	public boolean lockData(String id, int clientID) {
		return parent.lockData(id, clientID);
	}

	@Override
	public boolean unlockData(String id, int clientID) {
		return parent.unlockData(id, clientID);
	}

	@Override
	public boolean changeData(String id, String data, int clientID) {
		return parent.changeData(id, data, clientID);
	}

	@Override
	public boolean changeInt(String id, int data, int clientID) {
		return parent.changeInt(id, data, clientID);
	}

	@Override
	public boolean changeBoolean(String id, boolean data, int clientID) {
		return parent.changeBoolean(id, data, clientID);
	}

	@Override
	public boolean changeFloat(String id, float data, int clientID) {
		return parent.changeFloat(id, data, clientID);
	}

	@Override
	public boolean change(String id, Object data, int clientID) {
		return parent.change(id, data, clientID);
	}

	@Override
	public String readData(String id) {
		return parent.readData(id);
	}

	@Override
	public int readInt(String id) {
		return parent.readInt(id);
	}

	@Override
	public boolean readBoolean(String id) {
		return parent.readBoolean(id);
	}

	@Override
	public float readFloat(String id) {
		return parent.readFloat(id);
	}

}
