/*
 * Tests a line-driven console over a Node. Each test builds a FlatNode root and passes typed
 * commands to run, which feeds them to CLIAccess as an input stream and captures what it prints.
 * The assertions then check that output or read the node directly. The commands cover changing and
 * reading strings, ints, booleans and floats, listening under an id prefix, bad input and a lock
 * held by another client.
 */
package valnedor.cliaccess;

import org.junit.Test;
import valnedor.datanode.Node;
import valnedor.datanode.easy.EasyBlockingNode;
import valnedor.datanode.flat.FlatNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CLIAccessTest {

    // Runs a console onto the node over the typed lines until they end, and gives back what it printed.
    private static ByteArrayOutputStream run(Node node, String lines) {
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // run() works on the calling thread, so the console has read every line by the time the
        // captured output is returned.
        new CLIAccess(new ByteArrayInputStream(lines.getBytes()), new PrintStream(shown), node, null).run();
        return shown;
    }

    @Test
    public void changesAndReadsEachType() {
        Node root = new FlatNode(null, 1000);
        // Everything after the id is taken as the value, so "hello world" keeps its space. A
        // change echoes "id = value (Success)", and a read prints the bare value on its own line,
        // which is why the asserts look for values between newlines.
        String shown = run(root, "c name hello world\nr name\nci i 5\nri i\ncb b true\nrb b\ncf f 2.5\nrf f\n").toString();
        assertTrue(shown, shown.contains("name = hello world (Success)"));
        assertTrue(shown, shown.contains("\nhello world\n"));
        assertTrue(shown, shown.contains("\n5\n"));
        assertTrue(shown, shown.contains("\ntrue\n"));
        assertTrue(shown, shown.contains("\n2.5\n"));
    }

    @Test
    public void listenPrintsChangesUnderThePrefixUntilUnlisten() {
        Node root = new FlatNode(null, 1000);
        // The listener set up by listen outlives run(), so changes made later through another
        // client still print into this buffer.
        ByteArrayOutputStream listening = run(root, "listen n\n");
        ByteArrayOutputStream unlistened = run(root, "listen n\nunlisten\n");
        EasyBlockingNode other = new EasyBlockingNode(root);
        other.changeInt("n", 7);
        // "m" does not start with the prefix "n", so it must not be printed.
        other.changeInt("m", 8);
        assertTrue(listening.toString().contains("n = 7"));
        assertFalse(listening.toString().contains("m = 8"));
        assertFalse(unlistened.toString().contains("n = 7"));
    }

    @Test
    public void badValueIsLoggedAndTheNextLineStillRuns() {
        Node root = new FlatNode(null, 1000);
        // "abc" is not an int, and the test only checks that the console goes on to the next two
        // lines.
        String shown = run(root, "ci n abc\nci n 4\nri n\n").toString();
        assertTrue(shown, shown.contains("\n4\n"));
    }

    @Test
    public void changeFailsWhileAnotherClientHoldsTheLock() {
        Node root = new FlatNode(null, 1000);
        int other = root.requestID();
        // Another client takes an id, locks n and sets it to 1, so the console's own lock on n
        // cannot be had.
        root.lockData("n", other);
        root.change("n", 1, other);
        String shown = run(root, "ci n 5\n").toString();
        assertTrue(shown, shown.contains("Lock failed, try again later."));
        assertEquals(1, root.readInt("n"));
    }
}
