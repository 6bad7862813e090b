package player;

/**
 * A shell command failed; the message is the command's error output.
 */
public final class ShellException extends Exception {
    public ShellException(String errorOutput) {
        super(errorOutput);
    }
}
