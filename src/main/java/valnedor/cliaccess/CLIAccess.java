/*
 * Runs a line-based console over a Node: each input line names a command and its arguments, and
 * the console reads typed values, changes them under a lock, or sets a prefix filter for echoing
 * change notifications. The constructor takes a client id from the node and registers itself as a
 * listener, so later changes made by anyone reach the four callbacks. run loops on the reader,
 * handing each line to the read, write and listen checks in turn. main builds a root FlatNode, can
 * attach a NetworkNode to it, and starts run on a new thread.
 */
package valnedor.cliaccess;

import valnedor.datanode.ChangeListener;
import valnedor.datanode.Node;
import valnedor.datanode.flat.FlatNode;
import valnedor.datanode.network.NetworkNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcli.Out;

public class CLIAccess implements Runnable, ChangeListener {

    /**
     * Type codes passed to cliChange to select which Scanner parse is used for the new value.
     */
    static final int STRING = 0;
    static final int INT = 1;
    static final int BOOLEAN = 2;
    static final int FLOAT = 3;
    private BufferedReader in;
    private Out out;
    private Node parent;
    /**
     * Id taken once from the node; every lock, unlock and change from this console uses it, so the
     * node can tell whose lock is whose.
     */
    private int clientID;
    /**
     * Id prefix filter for change echoes: null prints nothing, and an empty string matches every
     * id. It is written by the console thread and read by whichever thread delivers a change.
     */
    private String listen;

    public CLIAccess(InputStream in, PrintStream out, Node parent, String listen) {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = new Out(out);
        this.listen = listen;
        this.parent = parent;
        clientID = parent.requestID();
        // Registered before run starts, so changes are echoed from construction on, subject to the
        // listen filter.
        parent.addChangeListener(this);
    }

    String readData(String id) {
        return parent.readData(id);
    }

    int readInt(String id) {
        return parent.readInt(id);
    }

    boolean readBoolean(String id) {
        return parent.readBoolean(id);
    }

    float readFloat(String id) {
        return parent.readFloat(id);
    }

    boolean lockData(String id) {
        return parent.lockData(id, clientID);
    }

    boolean unlockData(String id) {
        return parent.unlockData(id, clientID);
    }

    boolean change(String id, Object data) {
        return parent.change(id, data, clientID);
    }

    /**
     * Expects the id as the next token and the value after it. The lock must succeed before the
     * value is parsed; the change is tried once, and the unlock is attempted whatever the change
     * returned.
     */
    void cliChange(Scanner src, int type) {
        out.print("Attempting to lock...");
        String id = src.next();
        if (lockData(id)) {
            out.reprintln("Lock succesful");
            out.print("Attempting to change value...");
            Object newData = "";
            switch (type) {
                case STRING:
                    // For strings the rest of the line is rejoined with single spaces; since the
                    // delimiter is one space, runs of spaces yield empty tokens and survive, e.g.
                    // "cd x a  b" stores "a  b".
                    newData = src.next();
                    while (src.hasNext()) {
                        newData += " " + src.next();
                    }
                    break;
                case INT:
                    newData = src.nextInt();
                    break;
                case BOOLEAN:
                    newData = src.nextBoolean();
                    break;
                case FLOAT:
                    newData = src.nextFloat();
                    break;
                default:
                    return;
            }
            if (change(id, newData)) {
                out.reprintln(id + " = " + newData + " (Success)");
            } else {
                out.reprintln("Failed to set data.");
            }
            out.print("Attempting to unlock...");
            if (unlockData(id)) {
                out.reprintln("Unlock successful.");
            } else {
                out.reprintln("Unlock failed.");
            }
        } else {
            out.reprintln("Lock failed, try again later.");
        }
    }

    /**
     * Prints only when a filter is set and the id starts with it, e.g. with listen "pos" both
     * "pos.x" and "position" are shown; the three callbacks below use the same rule.
     */
    public void dataChanged(String id, String data) {
        if (listen == null) {
            return;
        }
        if (id.startsWith(listen)) {
            out.println(id + " = " + data);
        }
    }

    public void intChanged(String id, int data) {
        if (listen == null) {
            return;
        }
        if (id.startsWith(listen)) {
            out.println(id + " = " + data);
        }
    }

    public void booleanChanged(String id, boolean data) {
        if (listen == null) {
            return;
        }
        if (id.startsWith(listen)) {
            out.println(id + " = " + data);
        }
    }

    public void floatChanged(String id, float data) {
        if (listen == null) {
            return;
        }
        if (id.startsWith(listen)) {
            out.println(id + " = " + data);
        }
    }

    public void run() {
        String command;
        String input;
        Scanner src;
        out.println("Started interface to a Node of class " + parent.getClass().getSimpleName());
        out.println("Current id is: " + clientID);
        while (true) {
            try {
                out.println("");
                input = in.readLine();
                // A null line means the input has ended, which ends this thread.
                if (input == null) {
                    return;
                }
                src = new Scanner(input);
                // Tokens are split on a single space only, so each argument, including each word
                // of a string value, is one space-separated piece.
                src.useDelimiter(" ");
                // A blank line has no token, so next throws and the catch below logs it.
                command = src.next();
                // Each check returns true only for a command it owns, so the chain stops at the
                // first match; an unmatched command other than q does nothing.
                if ((checkRead(command, src))
                        || (checkWrite(command, src))
                        || (checkListen(command, src))) {
                    // command was handled by one of the checks
                } else if (command.equals("q")) {
                    System.exit(0);
                }
            } catch (Exception ex) {
                // A failure on one line, such as a missing argument or a number that does not
                // parse, is logged and the loop goes on to the next line.
                Logger.getLogger(CLIAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Each read command prints the value stored under the next token; rd and r are the same string
     * read.
     */
    private boolean checkRead(String command, Scanner src) {
        switch (command) {
            case "rd":
            case "r":
                out.println(readData(src.next()));
                return true;
            case "ri":
                out.println(readInt(src.next()) + "");
                return true;
            case "rb":
                out.println(readBoolean(src.next()) + "");
                return true;
            case "rf":
                out.println(readFloat(src.next()) + "");
                return true;
            default:
                return false;
        }
    }

    private boolean checkWrite(String command, Scanner src) {
        switch (command) {
            case "c":
            case "cd":
                cliChange(src, STRING);
                return true;
            case "ci":
                cliChange(src, INT);
                return true;
            case "cb":
                cliChange(src, BOOLEAN);
                return true;
            case "cf":
                cliChange(src, FLOAT);
                return true;
            default:
                return false;
        }
    }

    /**
     * listen with no argument sets the empty prefix, which matches every id; unlisten and u turn
     * echoing off.
     */
    private boolean checkListen(String command, Scanner src) {
        switch (command) {
            case "listen":
                if (src.hasNext()) {
                    listen = src.next();
                } else {
                    listen = "";
                }
                return true;
            case "unlisten":
            case "u":
                listen = null;
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the console on its own thread and returns at once.
     */
    public static void startCLIAccess(InputStream in, PrintStream out, Node parent, String listen) {
        Thread worker = new Thread(new CLIAccess(in, out, parent, listen));
        worker.start();
    }

    // Starts a console onto a new root node: alone, hosting (host PORT) or connected to a host (connect ADDRESS PORT).
    public static void main(String[] args) throws IOException {
        // Root node with no parent and a lock time of 1000, so it hands out the client ids and
        // owns every lock.
        Node root = new FlatNode(null, 1000);
        if (args.length == 2 && args[0].equals("host")) {
            new NetworkNode(root, ".*", 0).hostServer(Integer.parseInt(args[1]));
        } else if (args.length == 3 && args[0].equals("connect")) {
            new NetworkNode(root, ".*", 0).connectToServer(args[1], Integer.parseInt(args[2]));
        }
        startCLIAccess(System.in, System.out, root, null);
    }
}
