/**
 * Two-class program: run calls Helper.twice(21), which returns 42.
 */
public class TwoClasses {
    int run() { return new Helper().twice(21); }
}

class Helper {
    int twice(int x) { return 2 * x; }
}
