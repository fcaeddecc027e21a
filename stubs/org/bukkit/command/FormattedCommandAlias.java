// Stand-in for Paper's API: an alias that expands to other command lines.
package org.bukkit.command;

import java.util.List;

public abstract class FormattedCommandAlias extends Command {
    protected FormattedCommandAlias(String alias) {
        super(alias, List.of());
    }
}
