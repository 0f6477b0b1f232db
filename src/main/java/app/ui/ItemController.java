/*
 * Abstract base that holds an ItemModel, creating an empty one when none is passed; subclasses
 * supply the model and handle bind and unbind events.
 */
package app.ui;

public abstract class ItemController {
    public final ItemModel model;

    public ItemController() {
        this(new ItemModel());
    }

    public ItemController(ItemModel itemModel) {
        this.model = itemModel;
    }

    public final void reset() {
    }

    public abstract ItemModel getModel();

    public abstract void onBind(Event event);

    public abstract void onUnbind(Event event);
}
