package unnamed;

/**
 * status uses the codes ServerMenu displays; a ping of -1 means unknown.
 */
public final class ServerConfig
{

    public ServerConfig(String url, String name, int status, int ping)
    {
        this.url = url;
        this.name = name;
        this.status = status;
        this.ping = ping;
    }

    public ServerConfig()
    {
    }

    public String url;
    public String name;
    public int status;
    public int ping;
}
