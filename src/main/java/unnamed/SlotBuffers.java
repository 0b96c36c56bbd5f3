/*
 * Bare data holder: one int, three Vectors, a Vector array and an int array.
 */
package unnamed;

import java.util.Vector;

public final class SlotBuffers
{

    public int mode;
    public Vector selectedUnits;
    public Vector extraUnits;
    public Vector groups[];
    public Vector extraTargets;
    public int groupTargets[];
}
