/*
 * Holds an immutable int value beside a shared volatile mode setting.
 */
package player;

public final class Flag {

    public static volatile int mode = 0x02;
    public final int value;

    public Flag(int flagValue) {
        this.value = flagValue;
    }
}
