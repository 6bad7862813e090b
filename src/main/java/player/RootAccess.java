/*
 * Runs shell commands, optionally through su, and probes once at class load whether su works. The
 * static initializer constructs an instance, whose constructor tries su argument forms in turn and
 * stores the outcome in gotRoot and the last form tried in suPrefix, which exec then reuses for
 * every su command.
 */
package player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Backend to support root access
 */
public final class RootAccess {

    public static Boolean gotRoot;
    public static String suPrefix;

    static {
        gotRoot = null;
        new RootAccess();
    }

    /**
     * Executes a command, optionally through su.
     *
     * @param cmd The command to execute.
     * @param isSu Whether to run the command through su.
     * @return True if the command succeeded.
     * @throws ShellException if the command failed and wrote error output.
     */
    public static boolean exec(String cmd, boolean isSu) throws ShellException {
        int exitVal = 0;
        String errorOutput = "";
        try {
            String commandToExecute = cmd;
            if (isSu) {
                // For example cmd "ls -l" with suPrefix "-c" runs "su -c ls -l".
                commandToExecute = "su " + suPrefix + " " + cmd;
            }
            Process process = Runtime.getRuntime().exec(commandToExecute);
            // Both streams are drained on their own threads while the process runs, and joined
            // after waitFor so all output is collected before it is read.
            StreamGobbler errorStream = new StreamGobbler(process.getErrorStream());
            StreamGobbler outputStream = new StreamGobbler(process.getInputStream());
            errorStream.start();
            outputStream.start();
            exitVal = process.waitFor();
            errorStream.join();
            outputStream.join();
            outputStream.output = null;
            outputStream.stream = null;
            errorOutput = errorStream.output.toString();
            errorStream.output = null;
            errorStream.stream = null;
        } catch (IOException e) {
            // I/O and interruption failures are rethrown unchecked, not as ShellException.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Exit 0 returns true, a nonzero exit with empty stderr returns false, and only a nonzero
        // exit with stderr text throws; stdout is discarded.
        if (exitVal == 0 || errorOutput.isEmpty()) {
            return exitVal == 0;
        }
        throw new ShellException(errorOutput);
    }

    public static final class StreamGobbler extends Thread {
        public StringBuilder output = new StringBuilder();
        public InputStream stream;

        public StreamGobbler(InputStream inputStream) {
            this.stream = inputStream;
        }

        @Override
        public final void run() {
            try {
                InputStreamReader isr = new InputStreamReader(this.stream);
                BufferedReader br = new BufferedReader(isr);
                while (true) {
                    String line = br.readLine();
                    if (line != null) {
                        // Each line is preceded by a newline, so collected output starts with "\n"
                        // whenever any line was read.
                        this.output.append("\n");
                        this.output.append(line);
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                Boolean rootState = gotRoot;
            }
        }
    }

    public RootAccess() {
        synchronized (RootAccess.class) {
            // Probes only while gotRoot is unset; each form is tried with "ls -l" until one
            // succeeds.
            if (gotRoot == null) {
                // Try each su argument form until a command runs successfully
                String[] suForms = {"-c", "root", "0"};
                for (int i = 0; i < suForms.length; i++) {
                    try {
                        suPrefix = suForms[i];
                        gotRoot = Boolean.valueOf(exec("ls -l", true));
                        if (gotRoot.booleanValue()) {
                            break;
                        }
                    } catch (Exception e) {
                        // A failure or exception marks false and moves on, so if all forms fail
                        // gotRoot is false and suPrefix is left at "0".
                        gotRoot = false;
                    }
                }
            }
        }
    }
}
