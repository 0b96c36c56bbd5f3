/*
 * Plain data record; its numbers start at 0 and isActive starts false.
 */
package unnamed;

public final class Shot {
    public int cost;
    public int radius;
    public int ticks;
    public int delay;
    public long  timestamp;
    public int  kind;
    public int priority;
    public boolean isActive;
}
