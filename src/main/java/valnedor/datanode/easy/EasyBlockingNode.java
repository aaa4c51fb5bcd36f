/*
 * Wraps a Node with a client id of its own and offers one-call reads and writes. Each write takes
 * the lock, applies the change and releases the lock, so callers never handle locks themselves.
 * The typed change methods autobox their value so the node can dispatch on its type, and the
 * two-letter methods forward to the longer ones.
 */
package valnedor.datanode.easy;

import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;

public class EasyBlockingNode implements EasyNode {

    private Node node;
    private int clientID;

    public EasyBlockingNode(Node node) {
        this.node = node;
        this.clientID = node.requestID();
    }

    public void addChangeListener(ChangeListener listener) {
        node.addChangeListener(listener);
    }

    public void remChangeListener(ChangeListener listener) {
        node.remChangeListener(listener);
    }

    public Node getNode() {
        return node;
    }

    public String readData(String id) {
        return node.readData(id);
    }

    public int readInt(String id) {
        return node.readInt(id);
    }

    public boolean readBoolean(String id) {
        return node.readBoolean(id);
    }

    public float readFloat(String id) {
        return node.readFloat(id);
    }

    public boolean changeData(String id, String data) {
        return change(id, data);
    }

    public boolean changeInt(String id, int data) {
        return change(id, data);
    }

    public boolean changeBoolean(String id, boolean data) {
        return change(id, data);
    }

    public boolean changeFloat(String id, float data) {
        return change(id, data);
    }

    /**
     * Returns false at once when the lock is held by another client, with no wait or retry. After
     * a successful lock the unlock runs whether or not the change worked, and the change result is
     * returned.
     */
    public boolean change(String id, Object data) {
        if (node.lockData(id, clientID)) {
            boolean ret = node.change(id, data, clientID);
            node.unlockData(id, clientID);
            return ret;
        }
        return false;
    }

    public String rd(String id) {
        return readData(id);
    }

    public int ri(String id) {
        return readInt(id);
    }

    public boolean rb(String id) {
        return readBoolean(id);
    }

    public float rf(String id) {
        return readFloat(id);
    }

    public boolean c(String id, Object data) {
        return change(id, data);
    }
}
