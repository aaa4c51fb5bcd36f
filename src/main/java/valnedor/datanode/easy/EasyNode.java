/*
 * Describes a simpler view of a Node that hides client ids and locking: values are read by id and
 * changed in one call that reports success. The two-letter methods are short forms of the read and
 * change methods.
 */
package valnedor.datanode.easy;

import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;

public interface EasyNode {

    public void addChangeListener(ChangeListener listener);

    public void remChangeListener(ChangeListener listener);

    public Node getNode();

    public String readData(String id);

    public int readInt(String id);

    public boolean readBoolean(String id);

    public float readFloat(String id);

    public boolean changeData(String id, String data);

    public boolean changeInt(String id, int data);

    public boolean changeBoolean(String id, boolean data);

    public boolean changeFloat(String id, float data);

    public boolean change(String id, Object data);

    public String rd(String id);

    public int ri(String id);

    public boolean rb(String id);

    public float rf(String id);

    public boolean c(String id, Object data);
}
