// Stand-in for the Ess library's AudioStream. There is no sound device here: its thread stands in for
// the sound card, asks the sketch for each buffer at the buffer's playing pace, and plays nothing.
package krister.Ess;

public class AudioStream extends AudioChannel implements Runnable {

	public float sampleRate = 44100;
	volatile long handedAt;	// when it began to play

	public AudioStream(int size) {
		buffer = new float[size];
	}

	public void sampleRate(float rate) {
		sampleRate = rate;
	}

	public void start() {
		Ess.streams.add(this);
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		Object sketch = Ess.sketch;
		try {
			var write = sketch.getClass().getMethod("audioStreamWrite", AudioStream.class);
			while (Ess.streams.contains(this)) {
				write.invoke(sketch, this);
				handedAt = System.nanoTime();
				Thread.sleep((long) (buffer.length * 1000 / sampleRate));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
