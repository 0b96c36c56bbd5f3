/*
 * Holds one setting's name, description, color, type and race values.
 */
package unnamed;

public final class Setting {

    public String name;
    public String description;
    public int color = 0;
    
    public int type = 1;
    public int race = 0;
}
