package unnamed;

public final class Token {
    public int level;
    public int score;
    public String label;
}
