// Stand-in for the Ess library's AudioChannel: a buffer of samples in -1..1.
package krister.Ess;

public class AudioChannel {

	public float[] buffer;
}
