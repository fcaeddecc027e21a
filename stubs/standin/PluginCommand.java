// Stand-in for the game server: a command a plugin registered, run with the sender as its source.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;

final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;
    private final BasicCommand command;

    PluginCommand(String name, List<String> aliases, Plugin plugin, BasicCommand command) {
        super(name, aliases);
        this.plugin = plugin;
        this.command = command;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission or canUse check comes before running the command here, unlike Paper, which
        // refuses a BasicCommand to a sender who cannot use it.
        command.execute(() -> sender, args);
        return true;
    }

    Collection<String> suggest(CommandSender sender, String[] args) {
        return command.suggest(() -> sender, args);
    }
}
