package valnedor.datanode.network;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The sender is responsible for sending data along the network connection. It
 * will send any packets no matter how small to increase the speed at which data
 * is sent. The Sender should not send the same value across the network. The
 * Sender is responsible for sending any changes in the values of the network
 * node.
 */
class Sender {
	private BufferedWriter write;
	private Timer timer;
	private Send send;

	
	private Map<String, String> strings;
	private Map<String, Integer> ints;
	private Map<String, Boolean> bools;
	private Map<String, Float> floats;

	// New maps to switch in
	private Map<String, String> backStrings;
	private Map<String, Integer> backInts;
	private Map<String, Boolean> backBools;
	private Map<String, Float> backFloats;

	// The last value put for each id, so the same value is not sent again
	private Map<String, Object> last;
	
	private NumberFormat form;

	/**
	 * Create a Sender to manage sending messages accross the given channel. It
	 * will then send out updates on a regular time schedule so not many packets
	 * are sent yet the updates are also sent often.
	 * 
	 * @param out
	 *            The stream used to send out all the packets and networking
	 *            packets.
	 * @param interval
	 *            The number of milliseconds between sending updates to the
	 *            server. If it is 0 updates are sent immediately.
	 * @param form
	 *            A number format used to properly format floats.
	 */
	public Sender(OutputStream out, int interval, NumberFormat form) {
		// PrintWriter records write errors for checkError rather than throwing them. A failing
		// socket therefore does not surface as an IOException from append or flush.
		write = new BufferedWriter(new PrintWriter(out));
		// The front maps collect puts between ticks. The back maps hold what the timer is
		// currently writing, and exchange() swaps the two sets.
		strings = new HashMap<String, String>();
		ints = new HashMap<String, Integer>();
		bools = new HashMap<String, Boolean>();
		floats = new HashMap<String, Float>();
		backStrings = new HashMap<String, String>();
		backInts = new HashMap<String, Integer>();
		backBools = new HashMap<String, Boolean>();
		backFloats = new HashMap<String, Float>();
		last = new HashMap<String, Object>();
		this.form = form;
		// With a timer, only the latest value per id in each interval is sent. For example,
		// putting x=1 and then x=2 within one tick sends just "x#I#2#". Maps are sent grouped by
		// type, in hash order, so the order of puts across ids is not kept.
		if (interval != 0) {
			// Interval of 0 means it should send updates as soon as they are
			// made
			timer = new Timer();
			// new Timer() runs a non-daemon thread, which keeps the JVM alive until close()
			// cancels it. The first send happens one interval after construction.
			timer.schedule(new Send(), interval, interval);
		} else {
			send = new Send();
		}
	}

	/**
	 * Ends the Sender. This should not be called until you are completely done
	 * with the Sender.
	 */
	public void close() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Puts a message to send. If the interval on the Sender is 0 then this
	 * sends the message immediately, otherwise it writes the message to be sent
	 * when the Send task is called by the timer.
	 * 
	 * @param id
	 *            The name of the variable to send.
	 * @param data
	 *            The data to send. Must be a string, int, boolean, or float.
	 * @throws IOException
	 *             If anything happens sending the data across the network.
	 */
	public void put(String id, String data) throws IOException {
		// The lock on write guards the maps and last against exchange(). In immediate mode it also
		// keeps two puts' messages from interleaving on the stream.
		synchronized (write) {
			// The value is recorded as last even when it is only queued. Comparison uses equals,
			// so Integer 1 and Float 1.0f count as different and both are sent.
			if (sameAsLast(id, data)) {
				return;
			}
			if (timer != null) {
				strings.put(id, data);
			} else {
				send.sendString(id, data);
			}
		}
	}

	public void put(String id, int data) throws IOException {
		synchronized (write) {
			if (sameAsLast(id, data)) {
				return;
			}
			if (timer != null) {
				ints.put(id, data);
			} else {
				send.sendInt(id, data);
			}
		}
	}

	public void put(String id, boolean data) throws IOException {
		synchronized (write) {
			if (sameAsLast(id, data)) {
				return;
			}
			if (timer != null) {
				bools.put(id, data);
			} else {
				send.sendBoolean(id, data);
			}
		}
	}

	public void put(String id, float data) throws IOException {
		synchronized (write) {
			if (sameAsLast(id, data)) {
				return;
			}
			if (timer != null) {
				floats.put(id, data);
			} else {
				send.sendFloat(id, data);
			}
		}
	}

	/**
	 * Remembers the data as the last value put for the id.
	 * 
	 * @return true if the data is the same as the last value put for the id.
	 */
	private boolean sameAsLast(String id, Object data) {
		// Map.put returns the previous value, which is null the first time, so a first put is
		// always sent. data must not be null.
		return data.equals(last.put(id, data));
	}

	/**
	 * The Send class manages things when it is called periodically to send all
	 * the updates. It is also responsible for sending the message in the
	 * appropriate format so the receiver understands it's content.
	 */
	class Send extends TimerTask {

		/**
		 * Must equal the delimiter the Receiver's Scanner uses.
		 */
		public static final char delim = '#';

		/**
		 * Toggles the sending and waiting maps. This makes sure no data is
		 * lost, and it can hold updates with out waiting for the send to
		 * complete
		 */
		private void exchange() {
			// Only exchanges in a synch block so there are no errors actually
			// switching a map
			synchronized (write) {
				Map<String, String> midStrings = strings;
				Map<String, Integer> midInts = ints;
				Map<String, Boolean> midBools = bools;
				Map<String, Float> midFloats = floats;

				strings = backStrings;
				ints = backInts;
				bools = backBools;
				floats = backFloats;

				backStrings = midStrings;
				backInts = midInts;
				backBools = midBools;
				backFloats = midFloats;
			}
		}

		@Override
		/**
		 * Sends all data in waiting array.
		 */
		public void run() {
			try {
				exchange();
				// Sends any message waiting until the waiting array is empty
				synchronized (this) {
					for (String key : backStrings.keySet()) {
						sendString(key, backStrings.get(key));
					}
					for (String key : backInts.keySet()) {
						sendInt(key, backInts.get(key));
					}

					for (String key : backBools.keySet()) {
						sendBoolean(key, backBools.get(key));
					}

					for (String key : backFloats.keySet()) {
						sendFloat(key, backFloats.get(key));
					}
					// In timer mode the sendX methods skip flushing, so each tick does a single
					// flush.
					write.flush();

					// If sending throws before this point, the entries are not cleared. The next
					// exchange swaps them back to the front, and they go out on a later tick
					// unless overwritten.
					backStrings.clear();
					backInts.clear();
					backBools.clear();
					backFloats.clear();
				}
			} catch (IOException e) {
				System.out.println("A sender failed to send a message.");
				e.printStackTrace();
			}
		}

		/**
		 * Send a string to the other end of the network. A string holding the
		 * delimiter is sent as type E with '%' and the delimiter written as %25
		 * and %23.
		 * 
		 * @param id
		 *            The ID of the string to send.
		 * @param data
		 *            The string to send.
		 * @throws IOException
		 *             If anything goes wrong sending over the network with the
		 *             socket connection.
		 */
		private void sendString(String id, String data) throws IOException {
			// Only data containing the delimiter is escaped. "50%" goes as "x#S#50%#", while "a#b"
			// goes as "x#E#a%23b#".
			boolean escape = data.indexOf(delim) >= 0;
			// Ids are written unescaped, so an id must not contain the delimiter.
			write.append(id);
			write.append(delim);
			write.append(escape ? "E" : "S");
			write.append(delim);
			// '%' is replaced first, so the "%23" produced for '#' is not escaped a second time.
			write.append(escape ? data.replace("%", "%25").replace("#", "%23") : data);
			write.append(delim);
			if (timer == null)
				write.flush();
		}

		/**
		 * Send an int to the other end of the network.
		 * 
		 * @param id
		 *            The ID of the int to send.
		 * @param data
		 *            The int to send.
		 * @throws IOException
		 *             If anything goes wrong sending over the network with the
		 *             socket connection.
		 */
		private void sendInt(String id, int data) throws IOException {
			write.append(id);
			write.append(delim);
			write.append("I");
			write.append(delim);
			write.append(data + "");
			write.append(delim);
			if (timer == null)
				write.flush();
		}

		/**
		 * Send an boolean to the other end of the network.
		 * 
		 * @param id
		 *            The ID of the boolean to send.
		 * @param data
		 *            The boolean to send.
		 * @throws IOException
		 *             If anything goes wrong sending over the network with the
		 *             socket connection.
		 */
		private void sendBoolean(String id, boolean data) throws IOException {
			write.append(id);
			write.append(delim);
			write.append("B");
			write.append(delim);
			write.append(data + "");
			write.append(delim);
			if (timer == null)
				write.flush();
		}

		/**
		 * Send an float to the other end of the network.
		 * 
		 * @param id
		 *            The ID of the float to send.
		 * @param data
		 *            The float to send.
		 * @throws IOException
		 *             If anything goes wrong sending over the network with the
		 *             socket connection.
		 */
		private void sendFloat(String id, float data) throws IOException {
			write.append(id);
			write.append(delim);
			write.append("F");
			write.append(delim);
			// Formatted with the shared US format, including grouping. For example, 1234.5f
			// becomes "1,234.5", which contains no delimiter.
			write.append(form.format(data));
			write.append(delim);
			if (timer == null)
				write.flush();
		}
	}
}
