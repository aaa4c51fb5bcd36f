// Stand-in for the jcli console library's Out, which no registry serves: only the members
// that CLIAccess calls, written from how it calls them.
package jcli;

import java.io.PrintStream;

public class Out {

    private PrintStream out;
    // length of the text written on the line that is still open
    private int open;

    public Out(PrintStream out) {
        this.out = out;
    }

    // writes text and leaves the line open
    public synchronized void print(String text) {
        out.print(text);
        out.flush();
        open += text.length();
    }

    public synchronized void println(String text) {
        out.println(text);
        open = 0;
    }

    // rewrites the open line with the text, blanking what is left of the old one
    public synchronized void reprintln(String text) {
        StringBuilder line = new StringBuilder("\r").append(text);
        for (int i = text.length(); i < open; i++) {
            line.append(' ');
        }
        println(line.toString());
    }
}
