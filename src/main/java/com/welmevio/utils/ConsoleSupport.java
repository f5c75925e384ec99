/*
 * Provides a line-driven text console. Subclasses register named commands, and run loops, printing
 * the subclass menu, reading a command line and executing the matching Command. Commands share the
 * console's stdin reader and buffered stdout writer, and they use readLine for prompts, where exit
 * or quit cancels the prompt rather than the program. run prints command results straight to
 * System.out, while command output goes through the buffered writer, so commands flush it
 * themselves.
 */
package com.welmevio.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

public abstract class ConsoleSupport extends StartForTests {
    /**
     * Initializes the command line reader and writer.
     */
    public ConsoleSupport() {
        // The writer is a PrintWriter without autoflush over a BufferedWriter, so text written to
        // it appears only after a flush.
        clReader = new BufferedReader(new InputStreamReader(System.in));
        clWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
    }

    /**
     * Loops until quit, which end of input runs too. An IOException from a command is reported and
     * the loop goes on; any other exception ends run().
     */
    public void run() {
        try {
            while (true) {
                printConsole();
                Command cmd = parseCommand();
                // A line that matches no CMD name prints this message, and the loop then shows the
                // menu again.
                if (cmd == null) {
                    System.out.print("Unknown command.");
                    continue;
                }
                try {
                    Object res = cmd.execute();
                    // A null result prints nothing.
                    if (res != null) System.out.print(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.print("Error executing: " + cmd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void printConsole();

    /**
     * CMD does not override equals or hashCode, so each CMD instance is its own key. Registering a
     * second CMD with an existing name adds another entry rather than replacing the first.
     */
    protected void addCommand(CMD cmd, Command command) {
        commands.put(cmd, command);
    }

    protected ReadLine readLine(BufferedReader in) throws IOException {
        return readLine(in, null);
    }

    /**
     * Reads until it gets a non-empty line, except that an empty line returns def when
     * ObjectHelper.isVoid(def) is false. exit or quit in any letter case returns goBack true with
     * a null line, and end of input throws an IOException. Lines are not trimmed, so a line of
     * spaces is returned as is.
     */
    protected ReadLine readLine(BufferedReader in, String def) throws IOException {
        String s = null;
        do {
            s = in.readLine();
            if (s == null) throw new IOException("END OF STREAM");
            if (s.equalsIgnoreCase("exit")) return new ReadLine(true, null);
            if (s.equalsIgnoreCase("quit")) return new ReadLine(true, null);
            if (s.equals("") && !ObjectHelper.isVoid(def)) return new ReadLine(false, def);
        } while (s.equals(""));
        return new ReadLine(false, s);
    }

    private
    Command parseCommand() throws IOException {
        // A null line means end of input and is treated as quit.
        String line = clReader.readLine();
        if (line == null) line = "quit";
        // After StringUtil.btrim, matching is exact and case-sensitive, unlike readLine's check
        // for exit and quit.
        line = StringUtil.btrim(line);
        CMD cmd = null;
        // A linear scan by name is needed because the map key is the CMD instance. With duplicate
        // names, the HashMap iteration order decides which one wins.
        for (CMD c : commands.keySet()) {
            if (c.name.equals(line)) {
                cmd = c;
                break;
            }
        }
        if (cmd == null) return null;
        return commands.get(cmd);
    }

    /**
     * goBack true marks a cancelled prompt, with line null; otherwise line holds the typed text or
     * the default.
     */
    public static class ReadLine {
        public ReadLine(boolean goBack, String line) {
            this.goBack = goBack;
            this.line = line;
        }

        public boolean goBack;
        public String line;
    }

    /**
     * Each command keeps the reader and writer it was built with, and run prints the non-null
     * result of execute.
     */
    public static abstract class Command {
        protected CMD command;
        protected Map ctx = new HashMap();
        protected BufferedReader in;
        protected PrintWriter out;

        public Command(CMD command, BufferedReader in, PrintWriter out) {
            this.command = command;
            this.in = in;
            this.out = out;
        }


        public abstract Object execute() throws IOException;
    }

    /**
     * BufferedReader object that handles input from command line.
     */
    protected BufferedReader clReader;
    /**
     * PrintWriter object where output data to command line is written.
     */
    protected PrintWriter clWriter;
    /* The various commands that can be issued, along with the appropriate actions
     * to follow.
     */
    protected Map<CMD, Command> commands = new HashMap<CMD, Command>();

    /**
     * Being static, it works with any PrintWriter, and it flushes at the end, so callers need not.
     */
    protected static void printOK(PrintWriter pw) {
        pw.println();
        pw.println("**********************************************************************");
        pw.println("**********************************************************************");
        pw.println("**  --------        ");
        pw.println("** |        |     |   /  ");
        pw.println("** |        |     |  /   ");
        pw.println("** |        |     | /   ");
        pw.println("** |        |     |/     ");
        pw.println("** |        |     |\\     ");
        pw.println("** |        |     | \\    ");
        pw.println("** |        |     |  \\   ");
        pw.println("** |        |     |   \\  ");
        pw.println("**  --------             ");
        pw.println("**********************************************************************");
        pw.println("**********************************************************************");
        pw.println();
        pw.flush();
    }

    protected static void printError(PrintWriter pw) {
        pw.println();
        pw.println("**********************************************************************");
        pw.println("**********************************************************************");
        pw.println("**  -------     ------      ------      --------    ------    ");
        pw.println("** |           |      |    |      |    |        |  |      |   ");
        pw.println("** |           |      |    |      |    |        |  |      |   ");
        pw.println("** |           |      |    |      |    |        |  |      |   ");
        pw.println("** |-------    |------|    |------|    |        |  |------|   ");
        pw.println("** |           | \\         | \\         |        |  | \\         ");
        pw.println("** |           |  \\        |  \\        |        |  |  \\        ");
        pw.println("** |           |   \\       |   \\       |        |  |   \\       ");
        pw.println("** |           |    \\      |    \\      |        |  |    \\      ");
        pw.println("**  -------                            ---------              ");
        pw.println("**********************************************************************");
        pw.println("**********************************************************************");
        pw.println();
        pw.flush();
    }

    public static final String ESC = "\u001b[";

    /**
     * A non-static inner class, so creating one needs an enclosing console instance. parseCommand
     * reads its private name.
     */
    public class CMD {

        private String name;

        public CMD(String name) {
            this.name = name;
        }
    }

    /**
     * Prints both banners to standard output, each through a new PrintWriter that the banner
     * method flushes.
     */
    public static void main(String[] args) {
        try {
            printOK(new PrintWriter(System.out));
            printError(new PrintWriter(System.out));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
