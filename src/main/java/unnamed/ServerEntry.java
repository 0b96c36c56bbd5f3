package unnamed;

/**
 * status uses the codes MenuSelectServer displays; a ping of -1 means unknown.
 */
public final class ServerEntry
{

    public ServerEntry(String address, String name, int status, int ping)
    {
        this.address = address;
        this.name = name;
        this.status = status;
        this.ping = ping;
    }

    public ServerEntry()
    {
    }

    public String address;
    public String name;
    public int status;
    public int ping;
}
