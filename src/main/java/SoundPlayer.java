/*
 * Plays audio tracks that are kept as in-memory byte streams read from pack entries, with one
 * shared Player at a time. initialize must run first because it allocates the 63-slot stream and
 * type arrays. loadTracks fills those slots from a pack, and play loads any missing track from
 * pack "/4" on demand. play then picks a MIME type and decides whether to replace the current
 * player before starting a new one. stop releases and clears that shared player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Tickable {
    public static Player player;
    public static long startTime;
    private static int[] types;
    private static ByteArrayInputStream[] streams;
    public static int currentTrack;
    public static int loopCount = 0;


    public static void initialize(int trackCount) {
        currentTrack = -1;
        streams = new ByteArrayInputStream[63];
        types = new int[63];
    }

    public static void loadTracks(String packName, int trackCount) {
        try {
            BaseCanvas.openPack(packName);
            for (int i = 0; i < 63; i++) {
                if (streams.length > 0) {
                    streams[i] = new ByteArrayInputStream(BaseCanvas.readPackEntry(i));
                    // lastEntryType describes the entry just read, so it must be read right after
                    // readPackEntry.
                    types[i] = BaseCanvas.lastEntryType;
                }
            }
        }
        catch (Exception exc) {

        }
        // Runs after the try/catch, so the pack is closed even when a read throws partway through
        // the loop.
        BaseCanvas.closePack();
    }


    public static void play(int track, int loops) {
        String mime = "";
        // Дорожка не загружена заранее: подгрузим её из архива "/4"
        if (streams[track] == null) {
            try {
                BaseCanvas.openPack("/4");
                streams[track] = new ByteArrayInputStream(BaseCanvas.readPackEntry(track));
                types[track] = BaseCanvas.lastEntryType;
            }
            catch (Exception exc) {

            }
            BaseCanvas.closePack();
        }
        // Types 0, 1 and 2 map to WAV, MIDI and AMR; any other type returns before the current
        // player is touched.
        switch (types[track]) {
            case 0: mime = "audio/x-wav"; break;
            case 1: mime = "audio/midi"; break;
            case 2: mime = "audio/amr"; break;
            default: return;
        }
        if (player != null) {    // Если проигрыватель не null
            if (currentTrack >= 0) {  // Если трек уже запускался

                // Tracks above 17 are always cut off. Tracks 0 to 17 block the new request while
                // still playing: if track 5 is playing, play(20, 1) returns and changes nothing.
                if (currentTrack > 17) {
                    stop();
                }
                else if (player.getState() == Player.STARTED) {  // Трек с номером до 17 ещё играет

                    return;  // То не будем его прерывать
                }
                else {
                    stop();
                }
            }
        }
        try {
            if (streams[track] != null) {
                streams[track].reset();    // Перемотаем поток в начало

                player = Manager.createPlayer(streams[track], mime);   // Создадим новый проигрыватель
                player.prefetch();    // Подготовим проигрыватель к работе

                player.setLoopCount(loops);

                player.start();

                // startTime, currentTrack and loopCount change only after start succeeds, so a
                // failure keeps the old values.
                startTime = System.currentTimeMillis();
                currentTrack = track;
                loopCount = loops;
            }
        }
        catch (Exception me) {
        }
    }

    public static void stop() {
        try {    // Останавливаем звук
            // currentTrack is left unchanged here, so play still applies its track-number rules to
            // the last track it started.
            if (player != null) {   // Если он не null
                player.deallocate();    // то освободим его
                player.close();
                player = null;    // и обнулим его
            }
        }
        catch (Exception meClose) {
        }
    }
}
