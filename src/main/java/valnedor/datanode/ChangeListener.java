/*
 * Receives each stored change, one callback per value type, with the id and the new value.
 */
package valnedor.datanode;

public interface ChangeListener {

    public void dataChanged(String id, String data);

    public void intChanged(String id, int data);

    public void booleanChanged(String id, boolean data);

    public void floatChanged(String id, float data);
}
