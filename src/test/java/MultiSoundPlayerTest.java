/*
 * Tests the inherited sound-player calls against a one-second silent WAV written once before all
 * tests: device count, blocking playback and speech, and handle-based graphs that are seeked,
 * played to a stop position, polled and released.
 */
import static org.junit.Assert.*;

import java.io.*;
import javax.sound.sampled.*;
import org.junit.*;

/** A player on stubs/audio-devices, with main()'s Windows-style names. */
public class MultiSoundPlayerTest extends MultiSoundPlayer {
	static final String WAV = "target\\test.wav";

	@BeforeClass
	public static void writeWav() throws IOException {
		// 16000 zero bytes at 8000 Hz, 16-bit mono (2 bytes per frame) give 8000 frames, so the
		// clip lasts exactly one second.
		AudioInputStream sound = new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000);
		AudioSystem.write(sound, AudioFileFormat.Type.WAVE, new File("target/test.wav"));
	}

	@Test
	public void seesDevices() {
		assertEquals(2, NumDevices());
	}

	@Test
	public void playsSound() {
		long start = System.currentTimeMillis();
		assertEquals(0, PlaySound(WAV, 1));
		// The one-second clip means PlaySound must block until playback ends.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(-1, PlaySound("none.wav", 1));
	}

	@Test
	public void speaksText() {
		long start = System.currentTimeMillis();
		assertEquals(0, SpeakText("Hello from device one.", 2, 0));
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(-1, SpeakText("Hello", 0, 0));
	}

	@Test
	public void graphEndsAtStopPosition() throws Exception {
		int handle = BuildGraphForFile(WAV, 1);
		assertEquals(1, GetDuration(handle), 0.01);
		MediaControl(handle, MEDIA_CONTROL_SET_STOP_POSITION, 0.5);
		// a seek keeps the stop position
		MediaControl(handle, MEDIA_CONTROL_SEEK, 0.25);
		assertEquals(0.25, GetCurrentPosition(handle), 0.01);
		MediaControl(handle, MEDIA_CONTROL_PLAY, 0);
		double last = 0;
		// Polls until the NULL command reports non-zero, keeping the last position read while the
		// graph was alive.
		while(MediaControl(handle, MEDIA_CONTROL_NULL, 0) == 0){
			last = GetCurrentPosition(handle);
			Thread.sleep(50);
		}
		assertEquals(0.5, last, 0.05);
		// A graph that ran to its stop position is expected to be released along with its handle.
		assertEquals(ERROR_GRAPH_NOT_FOUND, GetDuration(handle), 0);
	}

	@Test
	public void stopReleasesGraph() {
		assertEquals(-1, BuildGraphForFile("none.wav", 1));
		int handle = BuildGraphForFile(WAV, 3);
		assertEquals(0, MediaControl(handle, MEDIA_CONTROL_STOP, 0));
		assertEquals(ERROR_GRAPH_NOT_FOUND, MediaControl(handle, MEDIA_CONTROL_NULL, 0));
	}
}
