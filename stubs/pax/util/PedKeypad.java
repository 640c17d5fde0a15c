package pax.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PED's PIN keypad: a test or the example presses keys here (type("1234") then
 * enter()), and PedEngine takes them one by one while a PIN is being entered. Keys pressed ahead
 * wait in order; a PIN entry that finds no key within its timeout ends with a timeout.
 */
public final class PedKeypad {
    public static final int ENTER = 13;
    public static final int CLEAR = 8;
    public static final int CANCEL = 27;

    private static final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<>();
    private static volatile boolean waiting;

    private PedKeypad() {
    }

    /** Presses each digit of digits. */
    public static void type(String digits) {
        for (char c : digits.toCharArray()) {
            keys.add((int) c);
        }
    }

    public static void enter() {
        keys.add(ENTER);
    }

    public static void clear() {
        keys.add(CLEAR);
    }

    public static void cancel() {
        keys.add(CANCEL);
    }

    /** Cancels a PIN entry that is waiting for a key (nothing when none is). */
    public static void cancelEntry() {
        if (waiting) {
            keys.add(CANCEL);
        }
    }

    /** Forgets keys nobody took. */
    public static void reset() {
        keys.clear();
    }

    /** The next key pressed, or -1 when none comes within timeoutMs. */
    static int nextKey(int timeoutMs) {
        waiting = true;
        try {
            Integer k = keys.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return k == null ? -1 : k;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            waiting = false;
        }
    }
}
