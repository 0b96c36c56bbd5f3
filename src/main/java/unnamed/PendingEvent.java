/*
 * A delayed effect kept by BattleSimulator until its time (ms) comes.
 */
package unnamed;

public final class PendingEvent {
    public int kind;
    public int amount;
    public int target;
    public int time;
}
