/*
 * Empty subclass that gives the launcher entry its own component, so that entry can be disabled on
 * its own.
 */
package com.lanvobex.audioplayer.unlock;

public class LauncherRedirectorActivity extends RedirectorActivity {
}
