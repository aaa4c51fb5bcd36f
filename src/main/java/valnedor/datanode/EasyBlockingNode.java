/*
 * Wraps a Node so callers can read and write entries by id without handling locks themselves.
 * Reads go straight to the node, while every write is routed into change, which locks the entry
 * under a client ID obtained from the node once, at construction.
 */
package valnedor.datanode;

public class EasyBlockingNode implements EasyNode {
    private Node node;
    private int clientID;

    public EasyBlockingNode(Node node) {
        this.node = node;
        // One ID is requested per wrapper and reused for every lock, change and unlock it sends,
        // so the node sees all writes from this wrapper as coming from one client.
        this.clientID = node.requestID();
    }

    @Override
    public void addChangeListener(ChangeListener listener){
        node.addChangeListener(listener);
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public String readData(String id) {
        return node.readData(id);
    }

    @Override
    public int readInt(String id) {
        return node.readInt(id);
    }

    @Override
    public boolean readBoolean(String id) {
        return node.readBoolean(id);
    }

    @Override
    public float readFloat(String id) {
        return node.readFloat(id);
    }

    @Override
    public boolean changeData(String id, String data) {
        // Like the other typed writes, this routes through change so it gets the same lock, change
        // and unlock sequence.
        return change(id, data);
    }

    @Override
    public boolean changeInt(String id, int data) {
        return change(id, data);
    }

    @Override
    public boolean changeBoolean(String id, boolean data) {
        return change(id, data);
    }

    @Override
    public boolean changeFloat(String id, float data) {
        return change(id, data);
    }

    // Locks the entry for this client, applies the change, then releases the lock;
    // fails without changing anything if the lock can't be taken.
    @Override
    public boolean change(String id, Object data) {
        if (node.lockData(id, clientID)) {
            boolean ret = node.change(id, data, clientID);
            node.unlockData(id, clientID);
            // A false result here comes from the node refusing the change itself, not from a
            // failed lock.
            return ret;
        } else {
            return false;
        }
    }

    @Override
    public String rd(String id) {
        return readData(id);
    }

    @Override
    public int ri(String id) {
        return readInt(id);
    }

    @Override
    public boolean rb(String id) {
        return readBoolean(id);
    }

    @Override
    public float rf(String id) {
        return readFloat(id);
    }

    @Override
    public boolean c(String id, Object data) {
        return change(id, data);
    }
}
