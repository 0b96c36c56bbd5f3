/*
 * Plain data: two counters and a label, with no behavior.
 */
package unnamed;

public final class Token {
    public int maxPlayers;
    public int players;
    public String label;
}
