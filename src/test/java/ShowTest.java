/*
 * Tests start the sketch with PApplet.runSketch, then switch off its loop so each test draws one
 * frame at a time through redraw, waiting on frameCount. The sketch's console output is captured
 * in printed so that the loading messages can be compared. quiet stops the Ess streams and zeroes
 * the sample and spectrum buffers, so that a frame sees only the values a test sets. firstBuffer
 * decodes a song on its own and gives the expected first buffer of samples.
 */
import static org.junit.Assert.*;

import static processing.core.PConstants.*;

import java.io.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import krister.Ess.*;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class ShowTest {

	static final String SONG = "http://media.example/m5bus/m5noiseless4.mp3";
	M5_Bus_Photo_ESS_04_waveStream s = new M5_Bus_Photo_ESS_04_waveStream();
	long exitedAt;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * Polls every 5 ms and fails the test after 4000 polls, so a frame that never arrives ends the
	 * test after at least 20 seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int waited = 0; !done.getAsBoolean(); waited++) {
			assertTrue(waited < 4000);
			Thread.sleep(5);
		}
	}

	/**
	 * Output is redirected before the sketch starts, so its first prints are captured too. Once
	 * frameCount passes 1 the loop is stopped, and the sleep lets a frame already under way
	 * finish.
	 */
	void show() throws InterruptedException {
		System.setOut(new PrintStream(printed, true));
		PApplet.runSketch(new String[] { "M5_Bus_Photo_ESS_04_waveStream" }, s);
		waitFor(() -> s.frameCount > 1);
		s.noLoop();
		Thread.sleep(200);
	}

	/**
	 * The count is taken before redraw, so the wait ends only after a new frame has been drawn.
	 */
	void frame() throws InterruptedException {
		int count = s.frameCount;
		s.redraw();
		waitFor(() -> s.frameCount > count);
	}

	/**
	 * Ess.stop empties the stub's stream list, which ends each stream thread's loop, so
	 * audioStreamWrite no longer refills the buffer that is zeroed next.
	 */
	void quiet() {
		Ess.stop();
		Arrays.fill(s.myStream.buffer, 0);
		Arrays.fill(s.myFFT.spectrum, 0);
	}

	/**
	 * For from 51 and to 53 the expected text is "loading51\nloading52\nloading53\nloaded\n". The
	 * reset keeps earlier prints out of the comparison.
	 */
	void frameLoading(int from, int to) throws InterruptedException {
		String lines = "";
		for (int i = from; i <= to; i++) {
			lines += "loading" + i + "\n";
		}
		printed.reset();
		frame();
		assertEquals(lines + "loaded\n", printed.toString());
	}

	/**
	 * The stub file copies at most 32768 samples and pads with zeros. A rate of 0 keeps the file's
	 * own rate.
	 */
	static float[] firstBuffer(String song, float rate) {
		AudioStream stream = new AudioStream(32768);
		new AudioFile(song, rate, 1).read(stream);
		return stream.buffer;
	}

	/**
	 * 'R' is sent as the key 'r'. Arrow codes are sent with key CODED, as Processing reports them.
	 */
	void press(int keyCode) {
		s.key = keyCode == 'R' ? 'r' : CODED;
		s.keyCode = keyCode;
		s.keyPressed();
	}

	@Test
	public void startShowsTheLoadingPicture() throws Exception {
		show();
		assertEquals(1023, s.width);
		assertEquals(400, s.height);
		assertEquals(128, s.get(1, 1) & 0xff, 8);
	}

	@Test
	public void firstFrameLoadsTheShow() throws Exception {
		show();
		assertEquals(120, s.pimage[29].width);
		assertEquals(32768f, s.myStream.sampleRate, 0);
		assertNotEquals(0, s.myStream.buffer[9000], 0);
		assertEquals(8, s.steps);
		assertEquals(0.15f, s.thres, 0);
		assertEquals(8, s.freq);
	}

	@Test
	public void streamWriteFeedsTheSongAndReopensItAtItsEnd() throws Exception {
		show();
		Ess.stop();
		s.myFile = new AudioFile(SONG, 0, 1);
		s.audioStreamWrite(s.myStream);
		assertArrayEquals(firstBuffer(SONG, 0), s.myStream.buffer, 0);
		s.myFile.close();
		// close empties the stub file, so this write has to reopen the song, this time expected at
		// 32768 samples per second.
		s.audioStreamWrite(s.myStream);
		assertArrayEquals(firstBuffer(SONG, 32768), s.myStream.buffer, 0);
	}

	@Test
	public void spectrumPeaksAtTheToneAndFallsByTheDamp() throws Exception {
		show();
		quiet();
		for (int i = 0; i < 32768; i++) {
			// 40*128 cycles in 32768 samples is 40 cycles per 256 samples, which is bin 40 of a
			// 256-sample transform.
			s.myStream.buffer[i] = 0.03f * (float) Math.sin(2 * Math.PI * 40 * 128 * i / 32768);
		}
		frame();
		// A tone of amplitude 0.03 gives 0.03 in the stub's scaling. With limits of 0.005 and 0.05
		// this maps to 0.025/0.045, about 0.556.
		float peak = (0.03f - 0.005f) / 0.045f;
		assertEquals(peak, s.myFFT.spectrum[40], 0.01f);
		Arrays.fill(s.myStream.buffer, 0);
		frame();
		// Silence maps to 0, so the stub keeps the old value less the damp: 0.556 - 0.1 is about
		// 0.456.
		assertEquals(peak - 0.1f, s.myFFT.spectrum[40], 0.01f);
		// The marker is at x 8*8 = 64 and y 200*0.15 = 30, and it must be red.
		int marker = s.get(s.freq * s.steps, (int) (s.height / 2 * s.thres));
		assertTrue((marker >> 16 & 0xff) > 240 && (marker & 0xff) < 16);
	}

	@Test
	public void loudBandThrowsTheNextPhotoIntoSlotN() throws Exception {
		show();
		quiet();
		s.n = 100;
		int shown = s.arrayCount;
		s.myFFT.spectrum[s.freq + 10] = 1;
		frame();
		assertEquals(101, s.n);
		assertEquals(shown + 1, s.arrayCount);
		assertEquals(128, s.get(300, 5) & 0xff, 8);
		assertTrue((s.get(299, 5) & 0xff) < 40);
	}

	@Test
	public void morePhotosLoadFromNAndUnshownOnesMoveToTheFront() throws Exception {
		show();
		quiet();
		s.n = 50;
		s.arrayCount = 29;
		s.myFFT.spectrum[s.freq] = 1;
		frameLoading(51, 80);
		PImage[] before = s.pimage.clone();
		Arrays.fill(s.myFFT.spectrum, 0);
		s.arrayCount = 10;
		s.loaded = false;
		s.timer = 301;
		frameLoading(71, 80);
		assertArrayEquals(Arrays.copyOfRange(before, 10, 30), Arrays.copyOf(s.pimage, 20));
		assertEquals(0, s.arrayCount);
	}

	@Test
	public void lastSlotTurnsTheShowBackwards() throws Exception {
		show();
		quiet();
		s.n = 339;
		frame();
		frame();
		assertEquals(0.4f, s.thres, 0);
		assertEquals(7, s.freq);
		AudioStream played = new AudioStream(32768);
		s.myFile.read(played);
		assertArrayEquals(firstBuffer("http://media.example/m5bus/m5reverse.mp3", 32768), played.buffer, 0);
		s.myFFT.spectrum[s.freq] = 1;
		frame();
		assertEquals(338, s.n);
	}

	@Test
	public void reverseEndFadesThenExits() throws Exception {
		// Overriding exitActual records the time of exit instead of ending the test JVM.
		s = new M5_Bus_Photo_ESS_04_waveStream() {
			protected void exitActual() {
				exitedAt = System.currentTimeMillis();
			}
		};
		show();
		quiet();
		s.revMode = true;
		s.rev = 1;
		s.n = 1;
		long start = System.currentTimeMillis();
		for (int frames = 0; frames < 19; frames++) {
			frame();
		}
		assertTrue(exitedAt - start >= 19 * 100 + 3000);
		assertTrue((s.get(1, 1) & 0xff) < 5);
	}

	@Test
	public void keysMoveThresAndFreqAndToggleReverse() throws Exception {
		show();
		for (int keyCode : new int[] { UP, DOWN, DOWN, RIGHT, RIGHT }) {
			press(keyCode);
		}
		// 0.15 + 0.01 - 0.02 gives 0.14, and 8 + 2 gives 10.
		assertEquals(0.14f, s.thres, 0.0001f);
		assertEquals(10, s.freq);
		s.freq = 1;
		// freq stays at 1 at the low end, and the sketch prints it.
		press(LEFT);
		assertEquals(1, s.freq);
		assertTrue(printed.toString().endsWith("freq1\n"));
		s.freq = 117;
		press(RIGHT);
		frame();
		assertEquals(117, s.freq);
		press('R');
		assertTrue(s.revMode);
		press('R');
		assertFalse(s.revMode);
	}

	@Test
	public void stopEndsTheStream() throws Exception {
		show();
		int[] reads = { 0 };
		s.myFile = new AudioFile(SONG, 0, 1) {
			public int read(AudioStream stream) {
				reads[0]++;
				return super.read(stream);
			}
		};
		// The file is wrapped so that reads by the stream thread are counted. After stop, 1.5 s
		// covers more than one 32768-sample buffer at 32768 samples per second, so any further
		// read would show up in the count.
		waitFor(() -> reads[0] > 0);
		s.stop();
		int stopped = reads[0];
		Thread.sleep(1500);
		assertEquals(stopped, reads[0]);
	}
}
