package unnamed;

/**
 * A start position read from a map file: cell column x, cell row y, and the index of its location.
 */
public final class StartPoint
{

    public int x;
    public int y;
    public int location;
}
