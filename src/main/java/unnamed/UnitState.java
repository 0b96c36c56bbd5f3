/*
 * Public fields only, with no methods; each field starts at Java's default.
 */
package unnamed;

public final class UnitState {
   public int type;
   public int action;
   public long elapsed;
   public boolean reversed;
}
