/*
 * Declares a simplified view of a Node: typed reads and writes of entries by string id, where each
 * write reports success as a boolean, plus listener registration and access to the underlying
 * Node.
 */
package valnedor.datanode;

public interface EasyNode {

    void addChangeListener(ChangeListener listener);

    Node getNode();

    String readData(String id);

    int readInt(String id);

    boolean readBoolean(String id);

    float readFloat(String id);

    boolean changeData(String id, String data);

    boolean changeInt(String id, int data);

    boolean changeBoolean(String id, boolean data);

    boolean changeFloat(String id, float data);

    boolean change(String id, Object data);

    // Short aliases for readData, readInt, readBoolean, readFloat and change.
    String rd(String id);

    int ri(String id);

    boolean rb(String id);

    float rf(String id);

    boolean c(String id, Object data);
}
