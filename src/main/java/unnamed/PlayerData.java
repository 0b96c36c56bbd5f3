/*
 * Public fields only, with no methods or checks; inventory starts null.
 */
package unnamed;

public final class PlayerData {
   public int level;
   public int experience;
   public String name;
   public int health;
   public int attack;
   public int defense;
   public int speed;
   public int[] inventory;
   public int gold;
}
