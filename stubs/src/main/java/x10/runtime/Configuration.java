// Stand-in for the x10 runtime's configuration: only the setting that the
// dorrevan runtimes write before they boot it.
package x10.runtime;

public class Configuration {
    public static int NUMBER_OF_LOCAL_PLACES = 1;
}
