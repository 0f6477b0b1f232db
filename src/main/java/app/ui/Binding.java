package app.ui;

import androidx.lifecycle.Lifecycle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets reflection read the event while the app runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Binding {
    Lifecycle.Event value();
}
