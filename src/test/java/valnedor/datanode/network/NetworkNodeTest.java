/*
 * Tests NetworkNode, which links a local Node to others over TCP. One node hosts with hostServer
 * and the others connect with connectToServer, each given a regular expression on ids and a send
 * interval. Every node made is kept in nets so close can shut it down after each test. Delivery
 * between nodes is asynchronous, so results are checked by polling with await.
 */
package valnedor.datanode.network;

import org.junit.After;
import org.junit.Test;
import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;
import valnedor.datanode.easy.EasyBlockingNode;
import valnedor.datanode.flat.FlatNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkNodeTest {

	private final List<NetworkNode> nets = new ArrayList<>();
	private final int port;

	public NetworkNodeTest() throws IOException {
		// Binding port 0 finds a free port, which is closed at once and then reused by hostServer.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
	}

	@After
	public void close() throws IOException {
		// Going backwards closes clients before the host, which was added first.
		for (int i = nets.size() - 1; i >= 0; i--) {
			nets.get(i).close();
		}
	}

	private NetworkNode host(Node root) throws IOException {
		NetworkNode net = new NetworkNode(root, ".*", 0);
		nets.add(net);
		net.hostServer(port);
		return net;
	}

	private NetworkNode connect(Node root, String pattern, int sendInterval)
			throws IOException {
		NetworkNode net = new NetworkNode(root, pattern, sendInterval);
		nets.add(net);
		net.connectToServer("localhost", port);
		return net;
	}

	// Waits at most 5 seconds for the condition; a read of a value not there yet counts as false.
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (NullPointerException notYet) {
			}
			Thread.sleep(10);
		}
		// This last try is outside the catch, so a NullPointerException here fails the test like
		// the assertion does.
		assertTrue("timed out", condition.call());
	}

	// Counts the changes a node reports to its listeners.
	static class Counter extends AtomicInteger implements ChangeListener {
		public void dataChanged(String id, String data) {
			incrementAndGet();
		}

		public void intChanged(String id, int data) {
			incrementAndGet();
		}

		public void booleanChanged(String id, boolean data) {
			incrementAndGet();
		}

		public void floatChanged(String id, float data) {
			incrementAndGet();
		}
	}

	@Test
	public void hostForwardsEachTypeBetweenItsClientsWithoutEcho() throws Exception {
		final FlatNode server = new FlatNode(null, 1000);
		final FlatNode a = new FlatNode(null, 1000);
		final FlatNode b = new FlatNode(null, 1000);
		final NetworkNode host = host(server);
		connect(a, ".*", 0);
		connect(b, ".*", 0);
		// Waits until the host counts both clients, so every change below is made with both links
		// up.
		await(() -> host.connections() == 2);
		Counter[] counters = {new Counter(), new Counter(), new Counter()};
		server.addChangeListener(counters[0]);
		a.addChangeListener(counters[1]);
		b.addChangeListener(counters[2]);

		EasyBlockingNode fromA = new EasyBlockingNode(a);
		fromA.changeData("s", "hello world");
		// '#' and '%' check that such characters reach the other nodes unchanged.
		fromA.changeData("t", "a#b %23");
		fromA.changeInt("i", 5);
		fromA.changeBoolean("b", true);
		fromA.changeFloat("f", 3.14159f);
		// A change made on the host's root must reach both clients, not just the one that sent a
		// change.
		new EasyBlockingNode(server).changeInt("n", 9);
		for (final FlatNode node : new FlatNode[]{server, b}) {
			await(() -> "hello world".equals(node.readData("s")) && "a#b %23".equals(node.readData("t"))
					&& node.readInt("i") == 5
					&& node.readBoolean("b") && node.readFloat("f") == 3.14159f);
		}
		for (final FlatNode node : new FlatNode[]{a, b}) {
			await(() -> node.readInt("n") == 9);
		}

		// Once all values have arrived, the counts sampled 300 ms apart must match, so no change
		// keeps bouncing between the nodes.
		Thread.sleep(300);
		int[] seen = new int[counters.length];
		for (int i = 0; i < counters.length; i++) {
			seen[i] = counters[i].get();
		}
		Thread.sleep(300);
		for (int i = 0; i < counters.length; i++) {
			assertEquals("changes on root " + i, seen[i], counters[i].get());
		}
	}

	@Test
	public void aNodeNotConnectedLetsItsParentChange() throws Exception {
		FlatNode root = new FlatNode(null, 1000);
		NetworkNode net = new NetworkNode(root, ".*", 0);
		// With no connection yet, and again after close, a change on the root still gets its lock
		// and succeeds.
		assertTrue(new EasyBlockingNode(root).changeInt("n", 1));
		net.hostServer(port);
		net.close();
		assertTrue(new EasyBlockingNode(root).changeInt("n", 2));
	}

	@Test
	public void changesWhoseIdDoesNotMatchThePatternAreNotSent() throws Exception {
		final FlatNode server = new FlatNode(null, 1000);
		FlatNode client = new FlatNode(null, 1000);
		host(server);
		// The pattern matches only ids beginning with "shared.", so "mine" stays local.
		connect(client, "shared\\..*", 0);
		EasyBlockingNode local = new EasyBlockingNode(client);
		local.changeData("mine", "x");
		local.changeData("shared.s", "y");
		await(() -> "y".equals(server.readData("shared.s")));
		// readData gives null for an id the server never received.
		assertNull(server.readData("mine"));
	}

	@Test
	public void changesHeldForASendIntervalStillArrive() throws Exception {
		final FlatNode server = new FlatNode(null, 1000);
		FlatNode client = new FlatNode(null, 1000);
		host(server);
		// A 100 ms send interval holds changes back, but they still arrive well within await's 5
		// seconds.
		connect(client, ".*", 100);
		new EasyBlockingNode(client).changeInt("n", 3);
		await(() -> server.readInt("n") == 3);
	}

	@Test
	public void connectListenersAreToldOfEachConnection() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ConnectListener listener = new ConnectListener() {
			public void connected() {
				events.add("connected");
			}

			public void clientConnected(Socket sock) {
				events.add("client");
			}
		};
		NetworkNode host = new NetworkNode(new FlatNode(null, 1000), ".*", 0);
		nets.add(host);
		host.addConnectListener(listener);
		host.hostServer(port);
		NetworkNode client = new NetworkNode(new FlatNode(null, 1000), ".*", 0);
		nets.add(client);
		client.addConnectListener(listener);
		client.connectToServer("localhost", port);
		// This is checked without waiting, so the client tells its listeners before
		// connectToServer returns. The host's clientConnected is awaited because it runs
		// asynchronously.
		assertTrue(events.contains("connected"));
		await(() -> events.contains("client") && host.connections() == 1);
		assertEquals(1, client.connections());
	}

	// A listener that stops listening the first time it is told of a connection.
	private static ConnectListener once(final NetworkNode net) {
		// The listener removes itself from inside the callback that told it.
		return new ConnectListener() {
			public void connected() {
				net.remConnectListener(this);
			}

			public void clientConnected(Socket sock) {
				net.remConnectListener(this);
			}
		};
	}

	@Test
	public void connectListenersMayRemoveThemselvesWhenTold() throws Exception {
		NetworkNode host = new NetworkNode(new FlatNode(null, 1000), ".*", 0);
		nets.add(host);
		host.addConnectListener(once(host));
		host.hostServer(port);
		NetworkNode client = new NetworkNode(new FlatNode(null, 1000), ".*", 0);
		nets.add(client);
		client.addConnectListener(once(client));
		client.connectToServer("localhost", port);
		// A third node connects after both listeners are gone, and the host must still accept it.
		connect(new FlatNode(null, 1000), ".*", 0);
		await(() -> host.connections() == 2);
	}

	@Test
	public void clientsMayConnectWhileTheHostSendsChanges() throws Exception {
		FlatNode server = new FlatNode(null, 1000);
		host(server);
		EasyBlockingNode local = new EasyBlockingNode(server);
		Thread connecting = new Thread(() -> {
			try {
				for (int i = 0; i < 20; i++) {
					connect(new FlatNode(null, 1000), ".*", 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		connecting.start();
		// The loop keeps the host sending changes for as long as the other thread is connecting
		// clients.
		for (int i = 0; connecting.isAlive(); i++) {
			local.changeInt("n", i);
		}
		// nets holds the host plus one entry per connect started. An IOException ends the loop, so
		// twenty means all twenty attempts were made.
		assertEquals(20, nets.size() - 1);
	}
}
