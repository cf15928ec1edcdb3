/**
 * Base for components that hold an owner and an order value, with abstract readiness, reset and
 * update hooks.
 */
public abstract class UpdatableComponent {
    public ResourceSource owner;
    public int order;

    public UpdatableComponent(int order, ResourceSource owner) {
        this.owner = owner;
        this.order = order;
    }

    public abstract boolean isReady();

    public abstract void reset();

    public abstract void update();
}
