/*
 * Plain data record; its numbers start at 0 and airborne starts false.
 */
package unnamed;

public final class Shot {
    public int speedX;
    public int speedY;
    public int startX;
    public int startY;
    public long  elapsed;
    public int  type;
    public int endX;
    public boolean airborne;
}
