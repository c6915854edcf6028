// Stand-in for media3-transformer's progress holder (i1.M0_2): where a progress poll leaves the percentage.
package i1;

public final class M0_2 {
    /** Progress in percent, 0 to 100, set by a poll that reports it available. */
    public int a;
}
