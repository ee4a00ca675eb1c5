/*
 * Plays one looping MIDI track at a time from the /music/ resources. The constructor loads track 0
 * without starting it. play releases the current player, then loads and starts the requested
 * track, but only while state is 0. Load and start errors are printed or ignored rather than
 * thrown.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {

	/**
	 * Indexed in parallel with mimeTypes by the trackIndex passed to loadTrack and play.
	 */
	static String trackNames[] = { "Start.mid", "littlegame.mid", "rank0.mid",
			"rank1.mid", "rank2.mid" };

	static String mimeTypes[] = { "audio/midi", "audio/midi", "audio/midi",
			"audio/midi", "audio/midi" };

	Player player;

	int state = 0;

	int repeatCount = 0;

	public MusicPlayer(){
		loadTrack(0);
	}

	public void loadTrack(int trackIndex) {
		InputStream in = "".getClass().getResourceAsStream(
				"/music/" + trackNames[trackIndex]);
		try {
			player = Manager.createPlayer(in, mimeTypes[trackIndex]);
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats the track until the player is stopped.
			player.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play(int trackIndex) {
		// 状态为0时才播放
		if (state == 0) {
			stopAndRelease();
			loadTrack(trackIndex);
			try {
				player.start();// 事实上，这个不一定成功
			} catch (MediaException mediaException) {
				// ! do nothing
			} catch (Exception e) {
				// ! do nothing
			}
		}
	}
	/**音乐停止并释放播放器
	 */
	public final void stopAndRelease() {
		try {
			player.stop();
			player.deallocate();
			player.close();
		} catch (Exception e) {
			// ! do nothing
		}
	}
	/**关闭播放器
	 */
	public final void close() {
		player.close();
	}
}
