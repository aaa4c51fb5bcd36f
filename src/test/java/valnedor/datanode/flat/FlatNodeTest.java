/*
 * Tests FlatNode's per-id locking and what it reports. Clients get ids from requestID, and a lock
 * on an id belongs to one client until it is unlocked or its timeout passes; the second
 * constructor argument is that timeout in milliseconds. A change only succeeds while the caller
 * holds the lock. A child node takes ids and locks from its root and shares values with it both
 * ways, and listeners get one typed callback per change.
 */
package valnedor.datanode.flat;

import org.junit.Test;
import valnedor.datanode.ChangeListener;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FlatNodeTest {

    @Test
    public void lockRefusesOtherClientsAndLetsTheHolderTakeItAgain() {
        FlatNode root = new FlatNode(null, 1000);
        int a = root.requestID();
        int b = root.requestID();
        assertTrue(root.lockData("n", a));
        assertFalse(root.lockData("n", b));
        // The holder locking again succeeds rather than being refused like another client.
        assertTrue(root.lockData("n", a));
    }

    @Test
    public void expiredLockCanBeTakenByAnotherAndNoLongerLetsTheFormerHolderChange() throws InterruptedException {
        // With a 50 ms timeout, the 100 ms sleep lets a's lock expire, after which a's change is
        // refused and b can take the lock.
        FlatNode root = new FlatNode(null, 50);
        int a = root.requestID();
        int b = root.requestID();
        root.lockData("n", a);
        Thread.sleep(100);
        assertFalse(root.change("n", 1, a));
        assertTrue(root.lockData("n", b));
    }

    @Test
    public void onlyTheHolderUnlocksAndChanges() {
        FlatNode root = new FlatNode(null, 1000);
        int a = root.requestID();
        int b = root.requestID();
        root.lockData("n", a);
        assertTrue(root.change("n", 1, a));
        assertFalse(root.unlockData("n", b));
        assertFalse(root.change("n", 2, b));
        assertEquals(1, root.readInt("n"));
        assertTrue(root.unlockData("n", a));
        // After unlocking, even the former holder cannot change, so each change needs a held lock,
        // not just a past one.
        assertFalse(root.change("n", 3, a));
        assertEquals(1, root.readInt("n"));
    }

    @Test
    public void childTakesIdsAndLocksFromTheRootAndMirrorsItsChanges() {
        FlatNode root = new FlatNode(null, 1000);
        FlatNode child = new FlatNode(root, 1000);
        int a = root.requestID();
        int b = child.requestID();
        // The child's id comes from the same counter as the root's, so it follows a with no gap.
        assertEquals(a + 1, b);
        assertTrue(child.lockData("s", b));
        // A lock taken through the child blocks the root, so both share one lock table.
        assertFalse(root.lockData("s", a));
        assertTrue(child.change("s", "x", b));
        assertEquals("x", root.readData("s"));
        root.lockData("n", a);
        root.change("n", 4, a);
        assertEquals(4, child.readInt("n"));
    }

    @Test
    public void listenersGetTheCallbackOfTheValuesType() {
        FlatNode root = new FlatNode(null, 1000);
        final List<String> calls = new ArrayList<>();
        root.addChangeListener(new ChangeListener() {
            public void dataChanged(String id, String data) {
                calls.add("data " + id + "=" + data);
            }

            public void intChanged(String id, int data) {
                calls.add("int " + id + "=" + data);
            }

            public void booleanChanged(String id, boolean data) {
                calls.add("boolean " + id + "=" + data);
            }

            public void floatChanged(String id, float data) {
                calls.add("float " + id + "=" + data);
            }
        });
        int a = root.requestID();
        // Each id is locked first, since an unlocked change would fail and no callback would fire.
        for (String id : new String[]{"s", "i", "b", "f"}) {
            root.lockData(id, a);
        }
        root.changeData("s", "x", a);
        root.changeInt("i", 1, a);
        root.changeBoolean("b", true, a);
        root.changeFloat("f", 2.5f, a);
        // There is one callback per change, in call order, and the float 2.5f is formatted as
        // "2.5".
        assertEquals("[data s=x, int i=1, boolean b=true, float f=2.5]", calls.toString());
    }

    @Test
    public void changesFromManyThreadsAreAllKept() throws InterruptedException {
        final FlatNode root = new FlatNode(null, 1000);
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            // Each thread gets its own client id and writes only ids built from it, so the threads
            // never contend for the same lock.
            final int client = root.requestID();
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    root.lockData(client + "." + i, client);
                    root.change(client + "." + i, i, client);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        for (int t = 0; t < threads.length; t++) {
            for (int i = 0; i < 20000; i++) {
                // The read uses t where the writes used the client id, so this relies on a fresh
                // root handing out ids 0 to 7 in order.
                assertEquals(i, root.readInt(t + "." + i));
            }
        }
    }

    @Test
    public void aListenerMayStopListeningWhenTold() {
        final FlatNode root = new FlatNode(null, 1000);
        final List<Integer> told = new ArrayList<>();
        root.addChangeListener(new ChangeListener() {
            public void dataChanged(String id, String data) {
            }

            public void intChanged(String id, int data) {
                told.add(data);
                // The listener removes itself during the callback, so the change to 2 must still
                // succeed and must not reach it.
                root.remChangeListener(this);
            }

            public void booleanChanged(String id, boolean data) {
            }

            public void floatChanged(String id, float data) {
            }
        });
        int a = root.requestID();
        root.lockData("n", a);
        assertTrue(root.change("n", 1, a));
        assertTrue(root.change("n", 2, a));
        assertEquals("[1]", told.toString());
    }
}
