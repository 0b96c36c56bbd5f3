package unnamed;

/**
 * Plain data record with public fields and no behaviour.
 */
public final class UnitState {
   public int slot;
   public long timestamp;
   public int hp;
   public int maxHp;
   public int energy;
   public int shield;
   public int kills;
   public boolean active;
}
