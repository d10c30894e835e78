/*
 * Plays game music from one packed resource, /bin/music.bin, where OFFSETS[i] is the start byte of
 * track i and OFFSETS[i+1] its end, and FORMATS[i] picks its MIME type. The constructor calls
 * ensureLoaded, which fills the static players array once with realized and prefetched players for
 * the 18 tracks; play loads any slot left empty on demand through loadPlayer. While battle mode is
 * on, play and loadPlayer both switch to track 16, which play loops without end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
  public static Player[] players;
  public static final int[] OFFSETS = { 0, 37840, 41725, 57386, 67927, 71812,
          75697, 77534, 82443, 84280, 86117, 87442, 103018, 109975, 113860,
          115185, 176299, 207569, 237919 };
  public static final String[] FORMATS = { "mid", 
          "wav", "wav", "wav", "wav", "wav", "wav", "wav", 
          "wav", "wav", "wav", "wav", "wav", "wav", "wav", 
          "mid", "mid", "wav"
          };

  private static String mimeTypeOf(String format) {
    return format.endsWith("amr") ? "audio/amr"
            : (format.endsWith("mid") ? "audio/midi"
                    : (format.endsWith("wav") ? "audio/x-wav"
                            : (format.endsWith("aac") ? "audio/3gp" : "")));
  }

  public static final Player loadPlayer(int index) {
    if (Hero.isBattleMode())
      index = 16;
    Player player = null;
    InputStream stream;
    // A fresh stream is opened on each call, so skipping from its start reaches the track's
    // offset.
    if ((stream = "".getClass().getResourceAsStream("/bin/music.bin")) == null) {
      System.out.println("未导入音乐文件,请检查!");
      return null;
    }
    try {
      DataInputStream reader = new DataInputStream(stream);
      reader.skipBytes(OFFSETS[index]);
      // Track 1, for example, runs from 37840 to 41725, so 3885 bytes are read after skipping
      // 37840.
      byte[] buffer = new byte[OFFSETS[index + 1] - OFFSETS[index]];
      reader.readFully(buffer);
      reader.close();
      ByteArrayInputStream input = new ByteArrayInputStream(buffer);
      try {
        player = Manager.createPlayer(new DataInputStream(input),
                mimeTypeOf(FORMATS[index]));
        player.realize();
        // If createPlayer fails the result is null; if realize or prefetch fails the player is
        // still returned unprepared.
        player.prefetch();
      } catch (MediaException e) {
        e.printStackTrace();
        System.out.println("创建音乐播放器异常,请检查!");
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("创建音乐播放器异常,请检查!");
      }
    } catch (IOException e) {
      System.out.println("读取音乐文件异常,请检查!");
      return null;
    }
    return player;
  }

  public static final Player[] loadPlayers() {
    InputStream stream;
    if ((stream = "".getClass().getResourceAsStream("/bin/music.bin")) == null) {
      System.out.println("未导入音乐文件,请检查!");
      return null;
    } else {
      try {
        Player[] loaded = new Player[18];
        DataInputStream reader = new DataInputStream(stream);

        // the tracks are stored back to back, so read them in order
        for (int i = 0; i < 18; ++i) {
          byte[] buffer = new byte[OFFSETS[i + 1] - OFFSETS[i]];

          reader.readFully(buffer);
          ByteArrayInputStream input = new ByteArrayInputStream(buffer);

          try {
            // A track whose player cannot be created stays null here and is loaded again by play
            // when needed.
            loaded[i] = Manager.createPlayer(new DataInputStream(input),
                    mimeTypeOf(FORMATS[i]));
            loaded[i].realize();
            loaded[i].prefetch();
          } catch (MediaException e) {
            e.printStackTrace();
            System.out.println("创建音乐播放器异常,请检查!");
          } catch (Exception e) {
            e.printStackTrace();
            System.out.println("创建音乐播放器异常,请检查!");
          }
        }

        stream.close();
        return loaded;
      } catch (IOException e) {
        System.out.println("读取音乐文件异常,请检查!");
        return null;
      }
    }
  }
  
  /** 只预加载一次 */
  public static final void ensureLoaded() {
  	// If the resource is missing, loadPlayers returns null and the next call tries again.
  	if (players == null){
  		players = loadPlayers();
  	}
  }

  public MusicPlayer() {
    ensureLoaded();
  }

  public final void play(int index, int loop) {
    if (Hero.isBattleMode()) { // 如果进入战斗
      index = 16;
      // A loop count of -1 makes the Player repeat without end.
      loop = -1;
    }

    if (!Game.musicEnabled)
      return;// 如果禁止音乐返回
    if (players[index] == null) // 如果需要导入
      players[index] = loadPlayer(index);

    try {
      // A track already playing is left alone rather than restarted.
      if (players[index].getState() != Player.STARTED) {
        players[index].setLoopCount(loop);
        players[index].start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static final void stopAll() {
    // Each stop call catches its own exception, so one failing track does not end the loop.
    for (int i = 0; i < players.length; ++i) {
      stop(i);
    }

  }

  public static final void stop(int index) {
    try {
      players[index].stop();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
