package unnamed;

/**
 * Plain label and number pair; the fields start as null and 0.
 */
public final class LabelEntry
{

    public LabelEntry()
    {
    }

    public String label;
    public int value;
}
