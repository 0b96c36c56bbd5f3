/*
 * Keeps, for each of a fixed number of layers, 28 Stage slots and a SlotBuffers record of slot
 * indices: selected units, extra units with a parallel target list, and eight groups with one
 * target each. addSprite puts a Stage in the first free slot and lists its index as an extra unit.
 * countSprites sums the extra and group entries. clear resets every slot and then drops all
 * arrays, after which no other method may be called.
 */
package unnamed;

import java.util.Vector;

public final class LayerManager {

    public int layerCount;
    public Stage[][] sprites;
    public SlotBuffers[] layers;

    public LayerManager(int numLayers) {
        layerCount = numLayers;

        sprites = new Stage[layerCount][];
        layers = new SlotBuffers[layerCount];

        for (int i = 0; i < layerCount; i++) {
            // 28 slots per layer; removeSprite and clear use the same fixed count.
            sprites[i] = new Stage[28];
            layers[i] = new SlotBuffers();

            layers[i].selectedUnits = new Vector();
            layers[i].extraUnits = new Vector();
            layers[i].groups = new Vector[8];

            for (int j = 0; j < layers[i].groups.length; j++) {
                layers[i].groups[j] = new Vector();
            }

            layers[i].extraTargets = new Vector();
            layers[i].groupTargets = new int[8];

            for (int j = 0; j < layers[i].groupTargets.length; j++) {
                // -1 marks a group with no target.
                layers[i].groupTargets[j] = -1;
            }

            layers[i].mode = -3;
        }
    }

    public final void clear() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].selectedUnits.removeAllElements();
            layers[i].extraUnits.removeAllElements();

            for (int j = 0; j < layers[i].groups.length; j++) {
                layers[i].groups[j].removeAllElements();
            }

            layers[i].extraTargets.removeAllElements();
            // Nulling groupTargets before the slot loop does no harm because removeSprite never
            // reads it.
            layers[i].groupTargets = null;

            for (int j = 0; j < 28; j++) {
                removeSprite(i, j);
            }

            layers[i] = null;
            sprites[i] = null;
        }

        layers = null;
        sprites = null;
    }

    public final void addSprite(int slotType, Stage sprite) {
        // The first null slot wins, and with all 28 taken the sprite is dropped without notice.
        // Example: slots 0 and 1 taken gives index 2, so extraUnits gains 2 and extraTargets gains
        // -1.
        for (int i = 0; i < sprites[slotType].length; i++) {
            if (sprites[slotType][i] == null) {
                sprites[slotType][i] = sprite;
                layers[slotType].extraUnits.addElement(new Integer(i));
                layers[slotType].extraTargets.addElement(new Integer(-1));
                return;
            }
        }
    }

    public final int countSprites(int slotType) {
        int total = 0;
        // selectedUnits is not counted.
        total += layers[slotType].extraUnits.size();

        for (int i = 0; i < layers[slotType].groups.length; i++) {
            total += layers[slotType].groups[i].size();
        }
        return total;
    }

    // INTERNAL: Fully reset and unbind a sprite
    private void removeSprite(int slotType, int index) {
        if (sprites[slotType] == null) return;

        if (sprites[slotType][index] != null) {
            sprites[slotType][index].reset(); // Clean slot from inside
            sprites[slotType][index] = null;
        }

        for (int i = 0; i < layers[slotType].selectedUnits.size(); i++) {
            // Integer.equals compares values, so a new Integer matches the stored one; only the
            // first match in each vector is removed.
            if (new Integer(index).equals(layers[slotType].selectedUnits.elementAt(i))) {
                layers[slotType].selectedUnits.removeElementAt(i);
                break;
            }
        }
        for (int i = 0; i < layers[slotType].extraUnits.size(); i++) {
            if (new Integer(index).equals(layers[slotType].extraUnits.elementAt(i))) {
                layers[slotType].extraUnits.removeElementAt(i);
                // extraTargets is removed at the same position so it stays aligned with
                // extraUnits.
                layers[slotType].extraTargets.removeElementAt(i);
                break;
            }
        }
        for (int i = 0; i < layers[slotType].groups.length; i++) {
            for (int j = 0; j < layers[slotType].groups[i].size(); j++) {
                if (new Integer(index).equals(layers[slotType].groups[i].elementAt(j))) {
                    layers[slotType].groups[i].removeElementAt(j);
                    break;
                }
            }
        }
    }
}
