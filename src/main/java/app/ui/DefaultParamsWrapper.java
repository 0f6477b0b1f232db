/*
 * Concrete ParamsWrapper that adds nothing beyond its two constructors.
 */
package app.ui;

public final class DefaultParamsWrapper extends ParamsWrapper {
    public DefaultParamsWrapper() {
    }

    public DefaultParamsWrapper(ViewModel model) {
        super(model);
    }
}
