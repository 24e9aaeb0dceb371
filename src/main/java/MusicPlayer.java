/*
 * Plays background MIDI tracks through one shared MMAPI Player kept in static fields. playMusic
 * maps a track id to a resource, closing and replacing the player when the id changes, and then
 * calls play once its call counter is above 3. play starts the player at the stored volume unless
 * the sound, music or menu-lock checks forbid it. The same instance listens for player events, and
 * playerUpdate uses the shared state value to retry or stop playback when the audio device comes
 * back.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private static Player player = null;
    public static VolumeControl volumeControl = null;
    /**
     * Multiplied by 20 when passed to VolumeControl.setLevel, so the default 3 gives level 60 of
     * 100.
     */
    public static short volume = 3;
    /**
     * The value is 1 after a start was requested and 0 after stop. It is -1 when stopping threw,
     * and -10 when starting threw or the device was lost. playerUpdate branches on it.
     */
    private static int state = 0;
    private static int pendingState = -1;
    private static int loopCount = 0;
    public static short playMusicCalls = 0;
    private static int curMusic = -1;
    private static MusicPlayer instance = null;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Builds a MIDI player from a classpath resource and realizes and prefetches it, so start has
     * little setup left. It registers this instance for the player's events. Exceptions are
     * printed, and the result is null if creation itself failed.
     */
    public final Player createPlayer(int type, String resource) {
        Player player = null;
        try {
        	player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.prefetch();
            player.addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * playMusic passes -1, which MMAPI treats as endless looping. stop resets state, so state is
     * set to 1 afterwards to mark a requested start that playerUpdate can repeat.
     */
    private static void play(int loopCount) {
        if (!Game.instance.soundEnabled || Game.paused) {
            return;
        }
        if (!SplashScreen.musicEnabled || MenuStore.getInstance().musicLock != 0) {
            return;
        }
        try {
            if (player == null) {
                return;
            }
            // A track already playing (Player.STARTED) is left running rather than
            // restarted.
            if (player.getState() == Player.STARTED) {
                return;
            }
            stop();
            state = 1;
            MusicPlayer.loopCount = loopCount;
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume * 20);
            player.setLoopCount(loopCount);
            player.start();
        } catch (MediaException e) {
            // -10 marks a failed start, so the next deviceAvailable event retries it.
            state = -10;
            e.printStackTrace();
        }
    }

    /**
     * Clears all playback bookkeeping before stopping. A caller that needs loopCount or
     * pendingState afterwards must save them first, as playerUpdate does. A failing stop leaves
     * state at -1.
     */
    public static void stop() {
        state = 0;
        pendingState = -1;
        loopCount = 0;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
            state = -1;
            e.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (Game.paused) {
                stop();
                return;
            }
            if (Game.instance.musicPlayer == null) {
                if (state != 0) {
                    stop();
                }
                return;
            }
            // When the device returns, a requested or failed start is retried with the saved loop
            // count, and a failed stop is repeated.
            if (event == "deviceAvailable") {
                if (state == 1) {
                    play(loopCount);
                } else if (state == -1) {
                    stop();
                } else if (state == -10) {
                    if (Game.getState() == 7) {
                        if (!Game.paused) {
                            play(loopCount);
                        } else {
                            stop();
                        }
                    } else {
                        play(loopCount);
                    }
                }
            } else if (event == "deviceUnavailable" || event == "error") {
                // stop clears loopCount and pendingState, so they are saved around it and restored
                // under state -10. A later deviceAvailable then restarts with the same loop count.
                if (state == -1) {
                    stop();
                } else if (state != 0) {
                    // keep the pending request so playback resumes once the device is back
                    int oldState = pendingState;
                    int oldLoops = loopCount;
                    stop();
                    state = -10;
                    pendingState = oldState;
                    loopCount = oldLoops;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when the id differs from the last one. An id with no case leaves player null,
     * so play returns without sound. Example: id 6 closes the current player and loads
     * "/city_QingYun.MID".
     */
    public final void playMusic(short musicId) {
        if (curMusic != musicId) {
            curMusic = musicId;
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            player = null;
            switch (musicId) {
                case 100:
                    player = createPlayer(1, "/fire.MID");
                    break;

                case 99:
                    player = createPlayer(1, "/menu.MID");
                    break;

                case 88:
                    player = createPlayer(1, "/end_1.MID");
                    break;

                case 0:
                case 7:
                case 8:
                case 9:
                case 13:
                case 14:
                case 15:
                case 17:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    player = createPlayer(1, "/city_KuangDong.MID");
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 18:
                case 19:
                case 20:
                case 21:
                case 29:
                case 30:
                    player = createPlayer(1, "/city_YueJiaZhen.MID");
                    break;

                case 5:
                case 6:
                    player = createPlayer(1, "/city_QingYun.MID");
                    break;

                case 10:
                    player = createPlayer(1, "/city_JingCheng.MID");
                    break;

                case 11:
                    player = createPlayer(1, "/city_KunLun.MID");
                    break;

                default:
                    break;
            }
        }
        // The first four calls only count. From the fifth on, each call reaches play, which leaves
        // an already started player running.
        if (playMusicCalls > 3) {
            play(-1);
            return;
        } else {
            playMusicCalls++;
            return;
        }

    }

}
