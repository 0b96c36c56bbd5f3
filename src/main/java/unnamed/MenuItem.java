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

    public MenuItem(int what, int index2, String label2, boolean hasSubmenu2) {
        action = what;
        index = index2;
        label = label2;
        hasSubmenu = hasSubmenu2;
    }
}
