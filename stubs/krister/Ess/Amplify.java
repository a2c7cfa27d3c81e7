// Stand-in for the Ess library's Amplify, a type that the sketch names.
package krister.Ess;

public class Amplify {
}
