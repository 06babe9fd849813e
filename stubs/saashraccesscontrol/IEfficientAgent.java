// Stand-in for the .NET access-control agent reached through jni4net (a host program that is not
// rebuilt here).
package saashraccesscontrol;

public interface IEfficientAgent {
	void Start(String configPath);

	void Stop();
}
