// Stand-in for the Ess library's AudioFile: decodes a whole mp3 with JLayer into mono samples.
package krister.Ess;

import java.util.Arrays;

import javazoom.jl.decoder.*;

public class AudioFile {

	float[] samples = new float[0];
	int position;

	public AudioFile(String name, float sampleRate, int mode) {
		open(name, sampleRate, mode);
	}

	// Reads only (mode 1); sampleRate 0 keeps the file's own rate.
	public void open(String name, float sampleRate, int mode) {
		float[] decoded = new float[0];
		int count = 0;
		float fileRate = 0;
		try {
			Bitstream in = new Bitstream(Ess.sketch.createInput(name));
			Decoder decoder = new Decoder();
			for (Header header; (header = in.readFrame()) != null; in.closeFrame()) {
				SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, in);
				int channels = frame.getChannelCount();
				int length = frame.getBufferLength() / channels;
				fileRate = frame.getSampleFrequency();
				if (count + length > decoded.length) {
					decoded = Arrays.copyOf(decoded, 2 * (count + length));
				}
				for (int i = 0; i < length * channels; i++) {
					decoded[count + i / channels] += frame.getBuffer()[i] / 32768f / channels;
				}
				count += length;
			}
			in.close();
		} catch (JavaLayerException e) {
			throw new RuntimeException(name, e);
		}
		float step = sampleRate == 0 ? 1 : fileRate / sampleRate;
		samples = new float[(int) (count / step)];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = decoded[(int) (i * step)];
		}
	}

	// Copies the next samples into the stream, zeros after the last.
	public int read(AudioStream stream) {
		int copied = Math.min(stream.buffer.length, samples.length - position);
		System.arraycopy(samples, position, stream.buffer, 0, copied);
		Arrays.fill(stream.buffer, copied, stream.buffer.length, 0);
		position += copied;
		return copied;
	}

	public void close() {
		samples = new float[0];
		position = 0;
	}
}
