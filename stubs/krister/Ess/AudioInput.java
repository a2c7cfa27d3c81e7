// Stand-in for the Ess library's AudioInput, a type that the sketch names.
package krister.Ess;

public class AudioInput {
}
