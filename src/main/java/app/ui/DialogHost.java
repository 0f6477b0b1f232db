package app.ui;

/**
 * Marks an activity that only hosts a dialog. Declares no members.
 */
public interface DialogHost {
}
