/*
 * Task that only passes the fixed value 6 to TaskBase.
 */
package app.ui;

public final class PriorityTask extends TaskBase {
    public PriorityTask() {
        super(6);
    }
}
