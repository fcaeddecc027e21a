// Stand-in for Paper's API: a namespaced key such as minecraft:chest.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Accepts any text; Bukkit's constructor rejects invalid namespaces and keys.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String asString() {
        return namespace + ":" + key;
    }
}
