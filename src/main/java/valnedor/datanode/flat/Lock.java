/*
 * Records which client holds a lock on one id and the wall-clock millisecond at which that lock
 * stops being valid.
 */
package valnedor.datanode.flat;

class Lock {
    private int clientID;
    private long timeToUnlock;
    Lock(int clientID, int lockTime) {
        this.clientID = clientID;
        timeToUnlock = System.currentTimeMillis() + lockTime;
    }
    
    public boolean valid() {
        // The lock is valid strictly before the expiry moment, not at it.
        if(System.currentTimeMillis() < timeToUnlock) {
            return true;
        }
        return false;
    }
    
    public int clientID() {
        return clientID;
    }
}
