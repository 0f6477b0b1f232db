/*
 * Holds a view's StateAnims beside its default owner; only the first size slots of entries are
 * valid, and entries may be replaced when it grows.
 */
package app.ui;

/**
 * All StateAnims of one view, kept as the view's tag R.id._tag_stateAnims. The inflater appends
 * to entries and doubles it when full.
 */
public final class StateAnimHolder {
	/** The view's default entry, used when no state bits are asked for */
	public final StateAnim owner;
	public StateAnim[] entries = new StateAnim[4];
	public int size;

	public StateAnimHolder(StateAnim owner) {
		this.owner = owner;
	}
}
