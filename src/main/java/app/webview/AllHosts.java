/*
 * Immutable one-element set holding "*", a wildcard that stands for every host.
 */
package app.webview;

import java.util.Collections;
import java.util.Set;

/**
 * Ensemble joker désignant tous les hôtes.
 */
public abstract class AllHosts {
    public static final Set<String> ALL_HOSTS = Collections.singleton("*");
}
