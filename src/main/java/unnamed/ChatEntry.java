package unnamed;

/**
 * Chat line and the time it has left on screen; the fields start as null and 0.
 */
public final class ChatEntry
{

    public ChatEntry()
    {
    }

    public String text;
    public int remaining;
}
