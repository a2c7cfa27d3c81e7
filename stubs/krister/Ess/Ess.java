// Stand-in for the Ess sound library: keeps the sketch that streams call back and files open through.
package krister.Ess;

import java.util.Vector;

import processing.core.PApplet;

public class Ess {

	static PApplet sketch;
	static final Vector<AudioStream> streams = new Vector<>();

	public static void start(PApplet parent) {
		sketch = parent;
	}

	public static void stop() {
		streams.clear();
	}
}
