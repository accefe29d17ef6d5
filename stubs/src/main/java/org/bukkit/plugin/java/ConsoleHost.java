/*
 * Stand-in for a Minecraft server, which no registry here serves: it loads one plug-in jar as a
 * Bukkit server would and takes typed commands from its console.
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleHost implements Server, PluginManager {
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands;
    private boolean enabled;

    private ConsoleHost(JavaPlugin plugin, Map<String, PluginCommand> commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    /**
     * Reads plugin.yml from the plug-in jar (or classes folder), makes plugins/<name>/ under the
     * server folder, creates the main class, registers its commands and enables it.
     */
    public static ConsoleHost load(Path pluginLocation, Path serverFolder) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {pluginLocation.toUri().toURL()}, ConsoleHost.class.getClassLoader());
        URL descriptionUrl = classLoader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException(pluginLocation + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream inputStream = descriptionUrl.openStream()) {
            description = new Yaml().load(inputStream);
        }

        String name = String.valueOf(description.get("name"));
        File dataFolder = serverFolder.resolve("plugins").resolve(name).toAbsolutePath().toFile();
        dataFolder.mkdirs();
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> commandNames) {
            for (Object commandName : commandNames.keySet()) {
                String key = String.valueOf(commandName).toLowerCase();
                commands.put(key, new PluginCommand());
            }
        }

        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        ConsoleHost host = new ConsoleHost(plugin, commands);
        plugin.init(host, dataFolder, classLoader, Logger.getLogger(name), commands);

        // JDBC drivers inside the plug-in jar are found through the context class loader.
        Thread.currentThread().setContextClassLoader(classLoader);
        host.enabled = true;
        plugin.onEnable();
        return host;
    }

    /**
     * Runs one typed line such as "sqlite list databases" (a leading / is allowed) as the sender.
     * Arguments are split on single spaces, as Bukkit splits them.
     */
    public synchronized void dispatch(CommandSender sender, String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type a command of the plug-in, or stop.");
        } else if (!enabled) {
            sender.sendMessage("Cannot execute command '" + words[0] + "': the plug-in is disabled.");
        } else {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public synchronized void disablePlugin(JavaPlugin target) {
        if (enabled && target == plugin) {
            enabled = false;
            plugin.onDisable();
        }
    }

    /**
     * java -jar bukkit-stub-1.0.0-host.jar path/to/SQLiteConnectMC.jar, run in the server folder.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-stub-1.0.0-host.jar <plugin jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleHost host = load(Path.of(args[0]), Path.of(""));
        CommandSender console = new CommandSender() {
            @Override
            public boolean hasPermission(String name) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                System.out.println(message.replaceAll("\u00a7[0-9a-fk-or]", ""));
            }
        };

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.strip().equals("stop")) {
            if (!line.isBlank()) {
                host.dispatch(console, line.strip());
            }
        }
        host.disablePlugin(host.plugin);
    }
}
