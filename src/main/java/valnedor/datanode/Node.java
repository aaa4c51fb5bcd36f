/*
 * Describes a store of typed values keyed by string id that can be linked into a tree of nodes.
 * Clients obtain an id, lock an id, change its value while holding the lock and then unlock it,
 * and registered listeners hear of each stored change.
 */
package valnedor.datanode;

public interface Node {

    public int requestID();

    public int getLockTime();

    public void addChangeListener(ChangeListener listener);

    public void remChangeListener(ChangeListener listener);

    public String readData(String id);

    public int readInt(String id);

    public boolean readBoolean(String id);

    public float readFloat(String id);

    public boolean lockData(String id, int clientID);

    public boolean unlockData(String id, int clientID);

    public boolean changeData(String id, String data, int clientID);

    public boolean changeInt(String id, int data, int clientID);

    public boolean changeBoolean(String id, boolean data, int clientID);

    public boolean changeFloat(String id, float data, int clientID);

    public boolean change(String id, Object data, int clientID);

    public void changeFromParent(String id, Object data);

    public void addChild(Node child);
}
