/*
 * Marks the classes driven by the frame loop (the screen, the map and the sound player), and holds
 * the frame counts they share.
 */
interface Tickable {
    // Frames a confirmed choice plays its animation before the next step starts (one second).
    int CONFIRM_DELAY = 15;
}
