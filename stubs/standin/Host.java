// Stand-in for the game server: the example host; loads the plugin jar, enables it and reads console lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public final class Host {
    private Host() {}

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        // Classes come from the jar first, so the plugin runs from it even with its classes also on the host's class path.
        URLClassLoader loader = new URLClassLoader(jar.getName(), new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notInJar) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        StandInServer server = StandInServer.start();
        // The data folder is fixed here, whereas Paper derives it from the plugin's name under its
        // plugins directory.
        server.enable(loader, new File("run/plugins/Helmsman"));
        System.out.println("Console commands (e.g. helmsman login, hm web, helmsman mute Alex 30m spam), or:"
                + " join <name> [address] [op|node...], quit <name>, chat <name> <text>, cmd <name> </command...>, tab <name> </command...>,"
                + " vanish <name> [off], rcon <command...>, alias <name> <command...>, lag <millis> <ticks>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.strip().split("\\s+");
            try {
                switch (w[0]) {
                    case "" -> { }
                    case "stop" -> {
                        server.stop();
                        return;
                    }
                    case "join" -> join(server, w);
                    case "quit" -> server.quit(w[1]);
                    case "chat" -> server.chat(w[1], rest(line, 2));
                    case "cmd" -> server.playerCommand(w[1], rest(line, 2));
                    case "tab" -> System.out.println("suggestions: " + server.complete(w[1], line.split("\\s+", 3)[2]));
                    case "vanish" -> server.vanish(w[1], !(w.length > 2 && w[2].equals("off")));
                    case "rcon" -> server.rcon(rest(line, 1));
                    case "alias" -> server.alias(w[1], rest(line, 2));
                    case "lag" -> server.slowTicks(Long.parseLong(w[1]), Integer.parseInt(w[2]));
                    default -> server.console(line.strip());
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        server.stop();
    }

    // join <name> [address] [op|node...]: an address starts with a digit or holds a colon.
    private static void join(StandInServer server, String[] w) {
        int at = 2;
        String address = "127.0.0.1";
        if (w.length > 2 && (Character.isDigit(w[2].charAt(0)) || w[2].contains(":"))) {
            address = w[2];
            at = 3;
        }
        String[] rest = Arrays.copyOfRange(w, Math.min(at, w.length), w.length);
        boolean op = Arrays.asList(rest).contains("op");
        server.join(w[1], address, op, Arrays.stream(rest).filter(n -> !n.equals("op")).toArray(String[]::new));
    }

    // The text after the first n words.
    private static String rest(String line, int n) {
        return line.strip().split("\\s+", n + 1)[n];
    }
}
