// Stand-in for the language runtime's region (hj.lang.region) and its factory (region.factory):
// types the translator resolves; their members come with the code that calls them.
package hj.lang;

public abstract class region {
    public static class factory {
    }
}
