/*
 * Stand-in for the outside session module that the promotion portal runs (menu entry 682 starts
 * it; a restarted round tells it whether the score is ranked). It is not the real module: it keeps
 * the flag and opens no session.
 */
public final class Session {
    static boolean ranked;

    static void start() {
    }
}
