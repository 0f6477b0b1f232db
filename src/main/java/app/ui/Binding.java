package app.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets reflection read the ConfigKey while the app runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Binding {
    ConfigKey value();
}
