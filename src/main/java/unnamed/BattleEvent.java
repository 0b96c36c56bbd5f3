/*
 * One step of a simulated turn, played back by Battle at its time (ms).
 * target = side * 8 + slot.
 */
package unnamed;

public final class BattleEvent {
    public int kind;
    public int amount;
    public int extra;
    public int target;
    public int time;
}
