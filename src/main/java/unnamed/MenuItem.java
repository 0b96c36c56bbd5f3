/*
 * Holds one menu row: action is the code MainMenu dispatches on, index is the number shown and
 * matched by number keys, and hasSubmenu chooses the slide-out animation.
 */
package unnamed;

public final class MenuItem {
    public int index;
    public boolean hasSubmenu;
    public String label;

    public int action;

    public MenuItem(int action, int index, String label, boolean hasSubmenu) {
        this.action = action;
        this.index = index;
        this.label = label;
        this.hasSubmenu = hasSubmenu;
    }
}
