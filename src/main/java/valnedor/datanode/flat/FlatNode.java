/*
 * Keeps string, int, boolean and float values in separate maps keyed by id, and links nodes into a
 * tree in which only the root, the node with no parent, decides. Ids, locks and changes requested
 * of a child are passed up to the root. The root checks that the caller holds an unexpired lock,
 * stores the value and pushes it down through changeFromParent, so each descendant stores it too.
 * Each node that stores a value notifies its own listeners, while reads are answered from the
 * local maps alone.
 */
package valnedor.datanode.flat;

import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlatNode implements Node {

    /**
     * Null marks the root; with a non-null parent, the constructor adds this node to the parent's
     * children.
     */
    private Node parent;
    /**
     * Separate maps per type, so one id may hold a string and an int at the same time.
     */
    private Map<String, String> strings;
    private Map<String, Integer> ints;
    private Map<String, Boolean> booleans;
    private Map<String, Float> floats;
    /**
     * Only filled on the root, since every lock request on a child is passed upward.
     */
    private Map<String, Lock> locks;
    private List<Node> childs;
    private List<ChangeListener> listeners;
    /**
     * Counter used only on the root, giving ids 0, 1, 2 and so on in request order across the
     * whole tree.
     */
    private int currentID;
    private int lockTime;

    public FlatNode(Node parent, int lockTime) {
        this.parent = parent;
        if(parent != null) {
            parent.addChild(this);
        }
        strings = Collections.synchronizedMap(new HashMap<>());
        ints = Collections.synchronizedMap(new HashMap<>());
        booleans = Collections.synchronizedMap(new HashMap<>());
        floats = Collections.synchronizedMap(new HashMap<>());
        locks = Collections.synchronizedMap(new HashMap<>());
        // Copy-on-write lists let children and listeners be added while a change is being
        // delivered.
        childs = new CopyOnWriteArrayList<>();
        listeners = new CopyOnWriteArrayList<>();
        currentID = 0;
        this.lockTime = lockTime;
    }

    @Override
    public synchronized int requestID() {
        if (parent == null) {
            return currentID++;
        } else {
            return parent.requestID();
        }
    }

    @Override
    public int getLockTime() {
        return this.lockTime ;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void remChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String readData(String id) {
        return strings.get(id);
    }

    @Override
    public int readInt(String id) {
        // The stored Integer is unboxed, so the id must already hold an int; a missing id throws
        // NullPointerException. The boolean and float reads behave the same way.
        return ints.get(id);
    }

    @Override
    public boolean readBoolean(String id) {
        return booleans.get(id);
    }

    @Override
    public float readFloat(String id) {
        return floats.get(id);
    }

    @Override
    public boolean lockData(String id, int clientID) {
        synchronized (this) {
            if (parent == null) {
                Lock lock = locks.get(id);
                // a lock can be taken if it is free, expired or already held by the same client
                if(lock == null || !lock.valid() || lock.clientID() == clientID) {
                    // Taking or retaking a lock always starts a fresh period, e.g. with lockTime
                    // 1000 a lock taken at 5000 ms lasts until 6000 ms.
                    locks.put(id, new Lock(clientID, lockTime));
                    return true;
                }
                return false;
            } else {
                return parent.lockData(id, clientID);
            }
        }
    }

    @Override
    public boolean unlockData(String id, int clientID) {
        synchronized (this) {
            if (parent == null) {
                Lock lock = locks.get(id);
                // Expiry is not checked here, so the holder can still release its own expired
                // lock, while another client's lock cannot be removed.
                if(lock != null && lock.clientID() == clientID) {
                    locks.remove(id);
                    return true;
                }
                return false;
            } else {
                return parent.unlockData(id, clientID);
            }
        }
    }

    @Override
    public boolean changeData(String id, String data, int clientID) {
        return change(id, data, clientID);
    }

    @Override
    public boolean changeInt(String id, int data, int clientID) {
        return change(id, data, clientID);
    }

    @Override
    public boolean changeBoolean(String id, boolean data, int clientID) {
        return change(id, data, clientID);
    }

    @Override
    public boolean changeFloat(String id, float data, int clientID) {
        return change(id, data, clientID);
    }

    @Override
    public synchronized boolean change(String id, Object data, int clientID) {
        if (parent == null) {
            Lock lock = locks.get(id);
            if(lock != null && lock.valid() && lock.clientID() == clientID) {
                forceChange(id, data);
                return true;
            }
            return false;
        } else {
            return parent.change(id, data, clientID);
        }
    }

    /**
     * Dispatches on the runtime type of data, stores it, pushes it to the children, then notifies
     * listeners; a value of any other type is ignored. On the root this runs inside the
     * synchronized change, so descendants and listeners are called on the changing thread while
     * the root's monitor is held.
     */
    private void forceChange(String id, Object data) {
        if(data instanceof String) {
            strings.put(id, (String)data);
            for(Node child : childs) {
                child.changeFromParent(id, data);
            }
            for(ChangeListener listener : listeners) {
                listener.dataChanged(id, (String)data);
            }
            return;
        }
        if(data instanceof Integer) {
            ints.put(id, (Integer)data);
            for(Node child : childs) {
                child.changeFromParent(id, data);
            }
            for(ChangeListener listener : listeners) {
                listener.intChanged(id, (Integer)data);
            }
            return;
        }
        if(data instanceof Boolean) {
            booleans.put(id, (Boolean)data);
            for(Node child : childs) {
                child.changeFromParent(id, data);
            }
            for(ChangeListener listener : listeners) {
                listener.booleanChanged(id, (Boolean)data);
            }
            return;
        }
        if(data instanceof Float) {
            floats.put(id, (Float)data);
            for(Node child : childs) {
                child.changeFromParent(id, data);
            }
            for(ChangeListener listener : listeners) {
                listener.floatChanged(id, (Float)data);
            }
            return;
        }
    }

    @Override
    public void changeFromParent(String id, Object data) {
        // The root takes no values from above; a child stores the value and passes it further down
        // without a lock check, because the root has already checked it.
        if(parent != null) {
            forceChange(id, data);
        }
    }

    @Override
    public void addChild(Node child) {
        childs.add(child);
    }
}
