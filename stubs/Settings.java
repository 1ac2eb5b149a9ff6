/*
 * Stand-in for the outside module whose counter the {G} text placeholder shows. It is not the real
 * module: the counter stays 0, and no text of this game's data uses {G}.
 */
public final class Settings {
    static int counter;
}
