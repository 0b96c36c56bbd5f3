package unnamed;

/**
 * A start position read from a map file: cell column y, cell row z, and the index of its location.
 */
public final class StartPoint
{

    public int y;
    public int z;
    public int location;
}
