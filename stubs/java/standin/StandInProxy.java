// Stand-in for the Velocity proxy (Velocity is served by no registry here). It loads a plugin as
// Velocity does (Guice, @DataDirectory plugins/<id>, @Subscribe events), runs its scheduled tasks,
// routes its commands and gives a console on standard input. See README.md for the console lines.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class StandInProxy implements ProxyServer, EventManager, CommandManager, Scheduler {

  private final Path workDir;
  private final boolean ansi;
  private final PrintStream out = System.out;
  private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
  private final List<Object> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
  private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
    Thread t = new Thread(r, "standin-scheduler");
    t.setDaemon(true);
    return t;
  });

  /** The console: it has every permission and prints its replies. */
  public final Console console = new Console();

  public StandInProxy(Path workDir, boolean ansi) {
    this.workDir = workDir;
    this.ansi = ansi;
  }

  // ---- plugin loading --------------------------------------------------

  /** Creates the plugin as Velocity does, registers it as a listener and fires ProxyInitializeEvent. */
  public Object load(Class<?> pluginClass) {
    Plugin description = pluginClass.getAnnotation(Plugin.class);
    if (description == null) {
      throw new IllegalArgumentException(pluginClass.getName() + " has no @Plugin annotation");
    }
    Path dataDirectory = workDir.resolve("plugins").resolve(description.id());
    // This injector binds only the proxy, a no-op logger that drops every log line, and the data
    // directory. Velocity also binds a PluginContainer and gives each plugin a working logger.
    Object plugin = Guice.createInjector(binder -> {
      binder.bind(ProxyServer.class).toInstance(this);
      binder.bind(org.slf4j.Logger.class).toInstance(org.slf4j.helpers.NOPLogger.NOP_LOGGER);
      binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
    }).getInstance(pluginClass);
    register(plugin, plugin);
    fire(new ProxyInitializeEvent());
    return plugin;
  }

  /** Fires ProxyShutdownEvent and stops the scheduler. */
  public void shutdown() {
    fire(new ProxyShutdownEvent());
    pool.shutdownNow();
  }

  // ---- players ---------------------------------------------------------

  public StandInPlayer join(String name, String server, String... permissions) {
    StandInPlayer player = new StandInPlayer(this, name, server,
        new LinkedHashSet<>(Arrays.asList(permissions)));
    players.put(name.toLowerCase(Locale.ROOT), player);
    // Joining fires only ServerPostConnectEvent. Velocity also fires login and connect events,
    // such as PostLoginEvent and ServerPreConnectEvent, before it.
    fire(new ServerPostConnectEvent(player));
    return player;
  }

  public void switchServer(String name, String server) {
    StandInPlayer player = player(name);
    player.moveTo(server);
    fire(new ServerPostConnectEvent(player));
  }

  public void quit(String name) {
    StandInPlayer player = player(name);
    fire(new DisconnectEvent(player));
    players.remove(name.toLowerCase(Locale.ROOT));
    player.disconnect();
  }

  public StandInPlayer player(String name) {
    StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
    if (player == null) throw new IllegalArgumentException("no player named " + name);
    return player;
  }

  @Override
  public Optional<Player> getPlayer(String username) {
    return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
  }

  @Override
  public Optional<Player> getPlayer(UUID uuid) {
    return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).map(p -> (Player) p).findFirst();
  }

  @Override
  public Collection<Player> getAllPlayers() {
    return new ArrayList<>(players.values());
  }

  @Override
  public int getPlayerCount() {
    return players.size();
  }

  // ---- events ----------------------------------------------------------

  @Override public EventManager getEventManager() { return this; }

  @Override
  public void register(Object plugin, Object listener) {
    // The plugin argument is ignored here. Velocity rejects a plugin object that is not loaded.
    listeners.add(listener);
  }

  /** Delivers the event to every {@code @Subscribe} method that takes it. */
  public void fire(Object event) {
    // Velocity's EventManager.fire returns a future and runs handlers away from the caller's
    // thread. This one calls each matching handler synchronously, in registration and reflection
    // order. It ignores Subscribe order and discards whatever a handler returns.
    for (Object listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
            || !method.getParameterTypes()[0].isInstance(event)) {
          continue;
        }
        try {
          method.invoke(listener, event);
        } catch (IllegalAccessException | InvocationTargetException e) {
          Throwable cause = e.getCause() != null ? e.getCause() : e;
          System.err.println("Error handling " + event.getClass().getSimpleName() + ": " + cause);
          cause.printStackTrace();
        }
      }
    }
  }

  // ---- commands --------------------------------------------------------

  @Override public CommandManager getCommandManager() { return this; }

  @Override
  public CommandMeta.Builder metaBuilder(String alias) {
    List<String> aliases = new ArrayList<>(List.of(alias));
    return new CommandMeta.Builder() {
      @Override
      public CommandMeta.Builder aliases(String... more) {
        aliases.addAll(Arrays.asList(more));
        return this;
      }

      @Override
      public CommandMeta.Builder plugin(Object plugin) {
        // The owning plugin is dropped, so registered commands are not tied to a plugin as they
        // are in Velocity.
        return this;
      }

      @Override
      public CommandMeta build() {
        return () -> List.copyOf(aliases);
      }
    };
  }

  @Override
  public void register(CommandMeta meta, SimpleCommand command) {
    for (String alias : meta.getAliases()) {
      commands.put(alias.toLowerCase(Locale.ROOT), command);
    }
  }

  /** Runs a command line ({@code bc chat hello}, a leading slash allowed) as {@code source}. */
  public void run(CommandSource source, String line) {
    String[] parts = splitAlias(line);
    SimpleCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
    String rest = parts[1].trim();
    Invocation invocation = new Invocation(source, parts[0], rest.isEmpty() ? new String[0] : rest.split(" +"));
    if (command == null || !command.hasPermission(invocation)) {
      source.sendMessage(Component.text("Unknown command: " + parts[0]));
      return;
    }
    command.execute(invocation);
  }

  /** Tab completion for a command line; a trailing space gives an empty last argument. */
  public List<String> tab(CommandSource source, String line) {
    String[] parts = splitAlias(line);
    SimpleCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
    if (command == null) return List.of();
    String[] args = line.stripLeading().indexOf(' ') < 0 ? new String[0] : parts[1].split(" ", -1);
    Invocation invocation = new Invocation(source, parts[0], args);
    return command.hasPermission(invocation) ? command.suggest(invocation) : List.of();
  }

  private static String[] splitAlias(String line) {
    String trimmed = line.stripLeading();
    if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
    int space = trimmed.indexOf(' ');
    return space < 0 ? new String[] {trimmed, ""} : new String[] {trimmed.substring(0, space), trimmed.substring(space + 1)};
  }

  private record Invocation(CommandSource source, String alias, String[] arguments)
      implements SimpleCommand.Invocation {}

  // ---- scheduler -------------------------------------------------------

  @Override public Scheduler getScheduler() { return this; }

  @Override
  public TaskBuilder buildTask(Object plugin, Runnable runnable) {
    Runnable guarded = () -> {
      try {
        runnable.run();
      } catch (Throwable t) {
        System.err.println("Task threw: " + t);
        t.printStackTrace();
      }
    };
    return new TaskBuilder() {
      private long delayMs;
      private long repeatMs;

      @Override
      public TaskBuilder delay(Duration delay) {
        delayMs = delay.toMillis();
        return this;
      }

      @Override
      public TaskBuilder repeat(Duration interval) {
        repeatMs = interval.toMillis();
        return this;
      }

      @Override
      public ScheduledTask schedule() {
        ScheduledFuture<?> future = repeatMs > 0
            ? pool.scheduleAtFixedRate(guarded, delayMs, repeatMs, TimeUnit.MILLISECONDS)
            : pool.schedule(guarded, delayMs, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
      }
    };
  }

  // ---- output ----------------------------------------------------------

  /** The component as printed: coloured through ANSI, or plain. */
  String text(Component component) {
    return ansi ? ANSIComponentSerializer.ansi().serialize(component) : plain(component);
  }

  static String plain(Component component) {
    return PlainTextComponentSerializer.plainText().serialize(component);
  }

  void print(String who, String line, List<String> record) {
    record.add(line);
    synchronized (out) {
      out.println(who + " " + line);
    }
  }

  /** Prints a chat message one row a line, then each hover text and click action it carries. */
  void printMessage(String who, Component message, List<String> record) {
    String[] printed = text(message).split("\n", -1);
    String[] plain = plain(message).split("\n", -1);
    Set<String> events = new LinkedHashSet<>();
    collectEvents(message, events);
    synchronized (out) {
      for (int i = 0; i < plain.length; i++) {
        record.add("chat: " + plain[i]);
        out.println(who + " chat: " + printed[i]);
      }
      for (String event : events) {
        record.add(event);
        out.println(who + "   " + event);
      }
    }
  }

  private static void collectEvents(Component component, Set<String> into) {
    HoverEvent<?> hover = component.hoverEvent();
    if (hover != null && hover.value() instanceof Component text) {
      into.add("hover: " + plain(text).replace("\n", " / "));
    }
    ClickEvent click = component.clickEvent();
    if (click != null) {
      into.add("click: " + click.action() + " " + click.value());
    }
    for (Component child : component.children()) {
      collectEvents(child, into);
    }
  }

  /** The console command source. */
  public final class Console implements CommandSource {

    /** Plain lines of the replies the console got. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public boolean hasPermission(String permission) {
      return true;
    }

    @Override
    public void sendMessage(Component message) {
      for (String row : plain(message).split("\n", -1)) {
        received.add(row);
      }
      synchronized (out) {
        for (String row : text(message).split("\n", -1)) {
          out.println("[console] " + row);
        }
      }
    }
  }

  // ---- the start -------------------------------------------------------

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      String key = args[i];
      boolean flag = key.equals("--plain");
      if (!key.startsWith("--") || (!flag && i + 1 >= args.length)) {
        System.err.println("Usage: [--dir <folder>] [--plain] [--modrinth <v1,v2:beta,...>]"
            + " [--modrinth-project <id>] [--skins <folder>]");
        return;
      }
      options.put(key, flag ? "true" : args[++i]);
    }
    List<AutoCloseable> standIns = new ArrayList<>();
    if (options.containsKey("--modrinth")) {
      ModrinthStandIn modrinth = new ModrinthStandIn(options.getOrDefault("--modrinth-project", "broadcast++"),
          List.of(options.get("--modrinth").split(",")));
      System.setProperty("broadcastplusplus.modrinth-api", modrinth.address());
      standIns.add(modrinth);
    }
    if (options.containsKey("--skins")) {
      MojangStandIn mojang = new MojangStandIn(Path.of(options.get("--skins")));
      System.setProperty("broadcastplusplus.mojang-api", mojang.address());
      System.setProperty("broadcastplusplus.session-server", mojang.address());
      standIns.add(mojang);
    }

    StandInProxy proxy = new StandInProxy(Path.of(options.getOrDefault("--dir", "run")), !options.containsKey("--plain"));
    proxy.load(Class.forName("welrirex.velocity.VelocityPlugin"));
    System.out.println("Stand-in proxy ready. Lines: bc ... | join <name> [server] [permission ...]"
        + " | switch <name> <server> | quit <name> | as <name> <command ...> | tab [as <name>] <line> | stop");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null && proxy.console(line)) {
      // one console line at a time
    }
    proxy.shutdown();
    for (AutoCloseable standIn : standIns) standIn.close();
    System.exit(0);
  }

  /** Handles one console line; false once the proxy should stop. */
  boolean console(String line) {
    String[] words = line.trim().split(" +");
    try {
      switch (words[0].toLowerCase(Locale.ROOT)) {
        case "" -> { }
        case "stop" -> { return false; }
        case "join" -> join(words[1], words.length > 2 ? words[2] : "lobby",
            Arrays.copyOfRange(words, Math.min(3, words.length), words.length));
        case "switch" -> switchServer(words[1], words[2]);
        case "quit" -> quit(words[1]);
        case "as" -> run(player(words[1]), line.trim().split(" +", 3)[2]);
        case "tab" -> {
          String rest = line.stripLeading().substring(3).stripLeading();
          CommandSource source = console;
          if (rest.startsWith("as ")) {
            String[] split = rest.split(" +", 3);
            source = player(split[1]);
            rest = split.length > 2 ? split[2] : "";
          }
          out.println("[tab] " + String.join(", ", tab(source, rest)));
        }
        default -> run(console, line);
      }
    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
      out.println("[console] " + (e.getMessage() == null || e instanceof ArrayIndexOutOfBoundsException
          ? "Missing argument for '" + words[0] + "'" : e.getMessage()));
    }
    return true;
  }
}
