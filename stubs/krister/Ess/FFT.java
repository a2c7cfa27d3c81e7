// Stand-in for the Ess library's FFT: the spectrum by commons-math3's FastFourierTransformer.
package krister.Ess;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.*;

/**
 * Turns size samples into size/2 magnitudes, scaled between the limits into 0..1, each falling by
 * at most damp per call.
 */
public class FFT {

	public float[] spectrum;
	int size;
	float minLimit, maxLimit, damp;

	public FFT(int size) {
		this.size = size;
		spectrum = new float[size / 2];
	}

	public void limits(float min, float max) {
		minLimit = min;
		maxLimit = max;
	}

	public void damp(float d) {
		damp = d;
	}

	// The sketch reads no averages.
	public void averages(int n) {
	}

	// The samples that the stream plays now, by the clock.
	public void getSpectrum(AudioStream stream) {
		double played = (System.nanoTime() - stream.handedAt) / 1e9 * stream.sampleRate;
		transform(stream.buffer, (int) Math.max(0, Math.min(stream.buffer.length - size, played)));
	}

	public void getSpectrum(AudioChannel channel) {
		transform(channel.buffer, 0);
	}

	void transform(float[] buffer, int from) {
		double[] samples = new double[size];
		for (int i = 0; i < size; i++) {
			samples[i] = buffer[from + i];
		}
		Complex[] bins = new FastFourierTransformer(DftNormalization.STANDARD).transform(samples, TransformType.FORWARD);
		for (int i = 0; i < spectrum.length; i++) {
			float value = (float) (2 * bins[i].abs() / size - minLimit) / (maxLimit - minLimit);
			spectrum[i] = Math.max(Math.max(0, Math.min(1, value)), spectrum[i] - damp);
		}
	}
}
