// A plain Java program for the translate use (see README): prints the sum of 1..n (n = 100, or the argument).
public class Sum {
    public static void main(String[] args) {
        // With no argument n = 100, and the sum is 5050.
        int n = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        int s = 0;
        for (int i = 1; i <= n; i++)
            s += i;
        System.out.println("sum 1.." + n + " = " + s);
    }
}
