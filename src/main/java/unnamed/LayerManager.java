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
            sprites[i] = new Stage[28];
            layers[i] = new SlotBuffers();

            layers[i].items = new Vector();
            layers[i].bindings = new Vector();
            layers[i].groups = new Vector[8];

            for (int j = 0; j < layers[i].groups.length; j++) {
                layers[i].groups[j] = new Vector();
            }

            layers[i].pending = new Vector();
            layers[i].counts = new int[8];

            for (int j = 0; j < layers[i].counts.length; j++) {
                layers[i].counts[j] = -1;
            }

            layers[i].size = -3;
        }
    }

    public final void clear() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].items.removeAllElements();
            layers[i].bindings.removeAllElements();

            for (int j = 0; j < layers[i].groups.length; j++) {
                layers[i].groups[j].removeAllElements();
            }

            layers[i].pending.removeAllElements();
            layers[i].counts = null;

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
        for (int i = 0; i < sprites[slotType].length; i++) {
            if (sprites[slotType][i] == null) {
                sprites[slotType][i] = sprite;
                layers[slotType].bindings.addElement(new Integer(i));
                layers[slotType].pending.addElement(new Integer(-1));
                return;
            }
        }
    }

    public final int countSprites(int slotType) {
        int total = 0;
        total += layers[slotType].bindings.size();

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

        for (int i = 0; i < layers[slotType].items.size(); i++) {
            if (new Integer(index).equals(layers[slotType].items.elementAt(i))) {
                layers[slotType].items.removeElementAt(i);
                break;
            }
        }
        for (int i = 0; i < layers[slotType].bindings.size(); i++) {
            if (new Integer(index).equals(layers[slotType].bindings.elementAt(i))) {
                layers[slotType].bindings.removeElementAt(i);
                layers[slotType].pending.removeElementAt(i);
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
