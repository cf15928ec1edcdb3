/**
 * Holds a typed, indexed model (type 34 by default); it counts as loaded only when its model
 * reports loaded.
 */
public final class ResourceSlot {
    public int type;
    public int index;
    public SerialObject model;

    public ResourceSlot() {
        type = 34;
    }

    public final boolean isLoaded() {
        return model != null && model.isLoaded();
    }
}
