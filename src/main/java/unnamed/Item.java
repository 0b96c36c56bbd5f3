/*
 * A unit's skill: kind 1..26, effect size, energy cost (kind 9: health),
 * ms to its next use (10001 = once a turn) and ms until its effect lands.
 */
package unnamed;

public final class Item {
    public int kind;
    public int amount;
    public int ammoCost;
    public int cooldown;
    public int latency;

    public Item(int kind, int amount, int ammoCost, int cooldown, int latency) {
        this.kind = kind;
        this.amount = amount;
        this.ammoCost = ammoCost;
        this.cooldown = cooldown;
        this.latency = latency;
    }
}
