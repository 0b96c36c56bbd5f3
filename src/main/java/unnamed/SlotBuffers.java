package unnamed;

import java.util.Vector;

public final class SlotBuffers
{

    public int size;
    public Vector items;
    public Vector bindings;
    public Vector groups[];
    public Vector pending;
    public int counts[];
}
