package io.github.elvato.helmsman.web;

/**
 * A capability plugged into the dashboard: it registers its routes before
 * the server starts.
 */
@FunctionalInterface
public interface WebFeature {
    /**
     * Called once per feature, in list order, before the server begins accepting requests.
     */
    void register(Router router, Web web);
}
