/*
 * Checks that EasyBlockingNode wraps each change in a lock, a change and an unlock on its own
 * client id. A lock held by another client makes the change fail and leaves the value as it was.
 */
package valnedor.datanode.easy;

import org.junit.Test;
import valnedor.datanode.Node;
import valnedor.datanode.flat.FlatNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EasyBlockingNodeTest {

    @Test
    public void changeLocksChangesAndUnlocks() {
        Node root = new FlatNode(null, 1000);
        EasyNode easy = new EasyBlockingNode(root);
        assertTrue(easy.changeInt("n", 5));
        assertEquals(5, easy.readInt("n"));
        // A fresh id can lock n, so changeInt let go of its lock before returning.
        assertTrue(root.lockData("n", root.requestID()));
    }

    @Test
    public void changeFailsAndChangesNothingWhileAnotherClientHoldsTheLock() {
        Node root = new FlatNode(null, 1000);
        EasyNode easy = new EasyBlockingNode(root);
        easy.changeData("s", "old");
        root.lockData("s", root.requestID());
        assertFalse(easy.changeData("s", "new"));
        assertEquals("old", easy.readData("s"));
    }
}
