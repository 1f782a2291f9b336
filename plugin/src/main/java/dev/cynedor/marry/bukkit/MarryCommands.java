/*
 * Handles the /marry command and its subcommands, plus the /mc, /hug, /cuddle and /poke commands.
 * It also answers tab completion for them. onCommand routes by the command's registered name.
 * /marry then splits into propose (a free-form first argument) or branch (a reserved subcommand
 * word), and each handler checks its own permission before acting. Shared state lives outside this
 * class and is reached through the plugin on every call: the data store (marriages, homes, hug
 * counts, flags), the sessions object (proposals, divorce confirmations, teleport cooldowns, chest
 * leases) and the config. Messages go out through reply, which renders MiniMessage for players and
 * plain legacy-coloured text for the console.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.bukkit.model.Gender;
import dev.cynedor.marry.bukkit.model.MarriageHome;
import dev.cynedor.marry.bukkit.model.MarriageRecord;
import dev.cynedor.marry.common.MarryCore;
import dev.cynedor.marry.common.config.ConfigManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Romantic-yet-comedic command suite (permission-aware).
 */
public final class MarryCommands implements CommandExecutor, TabCompleter {

    /**
     * Words that /marry treats as subcommands, matched after lowercasing the first argument. Any
     * first argument in this set goes to branch instead of being read as a player name to propose
     * to. The same set, sorted, is offered as tab completion.
     */
    private static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "help",
            "accept", "deny", "info", "divorce", "chat", "tp", "home", "sethome", "gift", "chest",
            "pvpon", "pvpoff", "daily", "kiss", "cuddle", "gender",
            "list", "forcemarry", "forcedivorce", "reload", "priest", "ceremony", "heart"
    )));

    /**
     * Owning plugin, used on every call to reach the platform, data store, sessions, economy,
     * logger and teleport warmups. None of these is cached here, so a reload that swaps them is
     * seen on the next command.
     */
    private final MarryPlugin plugin;

    /**
     * Keeps only the plugin reference; nothing is read from it until a command runs.
     */
    public MarryCommands(MarryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Messaging bridge used to send rendered MiniMessage to a player by UUID and to broadcast
     * lines.
     */
    private BukkitPlatform platform() {
        return plugin.getPlatform();
    }

    /**
     * Persistent marriage data: partners, records, homes, genders, hug counts, priest and chat
     * flags, daily claims and shared chest contents.
     */
    private MarriageDataStore data() {
        return plugin.getDataStore();
    }

    /**
     * Short-lived per-player state: pending proposals, divorce confirmations, teleport cooldowns
     * and couple-chest leases.
     */
    private MarrySessions sessions() {
        return plugin.getSessions();
    }

    // --- message helpers (MiniMessage for players, legacy for console) ---

    private void reply(CommandSender sender, String miniBodyNoPrefixNeeded) {
        // Every reply gets the common prefix first, so console and players see the same wording.
        String rendered = Texts.prefixed(miniBodyNoPrefixNeeded);
        // Players are messaged by UUID through the platform so MiniMessage tags render. Other
        // senders, such as the console, take the legacy path below.
        if (sender instanceof Player) {
            platform().sendMessage(((Player) sender).getUniqueId(), rendered);
        } else {
            // The "&lt;" "&gt;" entities become brackets first, so "&l" is not read as a colour code.
            String plain = MarryCore.getInstance().stripMiniMessage(rendered).replace("&lt;", "<").replace("&gt;", ">");
            // After the tags are stripped, any '&' colour codes still left in the text are turned
            // into section-sign colours for the console.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plain));
        }
    }

    /**
     * Shared in-game refusal for players. It does not name the missing node, unlike the console
     * variant below.
     */
    private void noPerm(Player player) {
        platform().sendMessage(player.getUniqueId(), Texts.prefixed("<red>You drift through without permission ❤"));
    }

    /**
     * Console refusal, which names the exact node so the operator can see what is missing.
     */
    private void noPermConsole(CommandSender sender, String node) {
        sender.sendMessage(ChatColor.RED + "Missing permission: " + node);
    }

    /**
     * Permission gate for handlers that accept any sender. It returns true when allowed; otherwise
     * it sends the refusal that fits the sender type and returns false, so callers just return
     * true and stop.
     */
    private boolean need(CommandSender sender, String node) {
        if (sender.hasPermission(node)) {
            return true;
        }
        if (sender instanceof Player) {
            noPerm((Player) sender);
        } else {
            noPermConsole(sender, node);
        }
        return false;
    }

    /**
     * Same gate as need, for handlers that have already confirmed the sender is a player.
     */
    private boolean needPlayer(Player player, String node) {
        if (player.hasPermission(node)) {
            return true;
        }
        noPerm(player);
        return false;
    }

    /**
     * Tab completion is offered only to senders holding at least one of the use, admin or help
     * nodes; everyone else gets an empty list.
     */
    private boolean hasAnyTabHint(CommandSender sender) {
        return sender.hasPermission("marry.use")
                || sender.hasPermission("marry.admin")
                || sender.hasPermission("marry.help");
    }

    /**
     * True as soon as any listed node is held; false for an empty array.
     */
    private boolean anyPerm(CommandSender sender, String... nodes) {
        for (String node : nodes) {
            if (sender.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a help line only when the viewer has that line's own node, so each command is filtered
     * on its own.
     */
    private void helpLine(CommandSender viewer, List<String> out, String perm, String mini) {
        if (viewer.hasPermission(perm)) {
            out.add(mini);
        }
    }

    /**
     * Prints a section title only when the viewer holds at least one node in the gate, then runs
     * the body, which filters each line again. The gate arrays below list the same nodes as their
     * lines, so a title never appears with nothing under it.
     */
    private void helpSection(CommandSender viewer, List<String> out, String title, String[] gate, Runnable body) {
        if (!anyPerm(viewer, gate)) {
            return;
        }
        out.add("<yellow>▸ " + title + "</yellow>");
        body.run();
    }

    /**
     * Turns angle brackets into entities so names and typed text cannot open MiniMessage tags. For
     * console output, reply turns the entities back into brackets after stripping.
     */
    private static String escapeTags(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Formats one help row as grey command, dark-grey separator, then white description.
     */
    private static String helpEntry(String cmdWithSlashes, String desc) {
        return "<gray>" + cmdWithSlashes + "</gray><dark_gray> · </dark_gray><white>" + desc + "</white>";
    }

    /**
     * Builds every help line the viewer may see, before any paging. marryHelp then slices this
     * list into pages, so the list's order sets what lands on each page.
     */
    private List<String> collectHelpLines(final CommandSender viewer) {
        final List<String> out = new ArrayList<>();
        // Divider rule; it counts as a line for paging just like the entries do.
        out.add("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>");
        out.add("<gray>You only see commands you have permission for.</gray>");

        // The marriage section's gate covers both info nodes, so a viewer who holds only
        // marry.info.other still gets the heading.
        helpSection(viewer, out, "Marriage",
                new String[]{"marry.propose", "marry.accept", "marry.deny", "marry.info.self", "marry.info.other", "marry.divorce"},
                new Runnable() {
                    @Override
                    public void run() {
                        helpLine(viewer, out, "marry.propose", helpEntry("/marry [player]", "propose"));
                        helpLine(viewer, out, "marry.accept", helpEntry("/marry accept", "accept proposal"));
                        helpLine(viewer, out, "marry.deny", helpEntry("/marry deny", "decline"));
                        helpLine(viewer, out, "marry.info.self", helpEntry("/marry info", "your marriage info"));
                        helpLine(viewer, out, "marry.info.other", helpEntry("/marry info [player]", "someone else's info"));
                        helpLine(viewer, out, "marry.divorce", helpEntry("/marry divorce [confirm]", "end marriage"));
                    }
                });

        helpSection(viewer, out, "Chat", new String[]{"marry.chat", "marry.chat.quick"}, new Runnable() {
            @Override
            public void run() {
                helpLine(viewer, out, "marry.chat", helpEntry("/marry chat", "partner chat on/off"));
                helpLine(viewer, out, "marry.chat.quick", helpEntry("/mc [message]", "quick message to partner"));
            }
        });

        helpSection(viewer, out, "Travel & home", new String[]{"marry.tp", "marry.home", "marry.home.set"}, new Runnable() {
            @Override
            public void run() {
                helpLine(viewer, out, "marry.tp", helpEntry("/marry tp", "teleport to partner (stand still)"));
                helpLine(viewer, out, "marry.home", helpEntry("/marry home", "teleport to shared home (stand still)"));
                helpLine(viewer, out, "marry.home.set", helpEntry("/marry sethome", "save shared home here"));
            }
        });

        helpSection(viewer, out, "Couple chest, items & daily",
                new String[]{"marry.gift", "marry.chest", "marry.pvp", "marry.daily"}, new Runnable() {
                    @Override
                    public void run() {
                        helpLine(viewer, out, "marry.gift", helpEntry("/marry gift", "send held item to partner"));
                        helpLine(viewer, out, "marry.chest", helpEntry("/marry chest", "shared chest (one viewer at a time)"));
                        helpLine(viewer, out, "marry.pvp", helpEntry("/marry pvpon | /marry pvpoff", "partner PvP on/off"));
                        helpLine(viewer, out, "marry.daily", helpEntry("/marry daily", "couple daily reward"));
                    }
                });

        helpSection(viewer, out, "Fun & display",
                new String[]{"marry.kiss", "marry.partnercuddle", "marry.gender", "marry.heart"}, new Runnable() {
                    @Override
                    public void run() {
                        helpLine(viewer, out, "marry.kiss", helpEntry("/marry kiss", "partner kiss (see config for public)"));
                        helpLine(viewer, out, "marry.partnercuddle", helpEntry("/marry cuddle", "partner cuddle (see config)"));
                        helpLine(viewer, out, "marry.gender", helpEntry("/marry gender male|female|other", "optional label"));
                        helpLine(viewer, out, "marry.heart", helpEntry("/marry heart", "chat heart prefix on/off"));
                    }
                });

        helpSection(viewer, out, "Social (open commands)",
                new String[]{"marry.hug", "marry.social.cuddle", "marry.social.poke"}, new Runnable() {
                    @Override
                    public void run() {
                        helpLine(viewer, out, "marry.hug", helpEntry("/hug [player] | /hug top [page]", "hug nearby, by name, or leaderboard"));
                        helpLine(viewer, out, "marry.social.cuddle", helpEntry("/cuddle [player]", "cuddle nearby or target"));
                        helpLine(viewer, out, "marry.social.poke", helpEntry("/poke [player]", "poke someone"));
                    }
                });

        // The priest section uses priestCapable rather than a node gate, so a player flagged as
        // priest in the data store sees it without any permission.
        if (priestCapable(viewer)) {
            out.add("<yellow>▸ Priest — ceremony</yellow>");
            out.add(helpEntry("/marry ceremony [A] [B]", "marry two online players"));
        }

        // The staff section lists marry.grantpriest, the node branch checks for /marry priest, not
        // marry.priest.
        helpSection(viewer, out, "Staff",
                new String[]{"marry.list", "marry.forcemarry", "marry.forcedivorce", "marry.reload", "marry.grantpriest"},
                new Runnable() {
                    @Override
                    public void run() {
                        helpLine(viewer, out, "marry.list", helpEntry("/marry list [page]", "list marriages"));
                        helpLine(viewer, out, "marry.forcemarry", helpEntry("/marry forcemarry [A] [B]", "force partner"));
                        helpLine(viewer, out, "marry.forcedivorce", helpEntry("/marry forcedivorce [player]", "force divorce"));
                        helpLine(viewer, out, "marry.reload", helpEntry("/marry reload", "reload config + data"));
                        helpLine(viewer, out, "marry.grantpriest", helpEntry("/marry priest [player]", "grant/revoke priest"));
                    }
                });

        // Closing divider and paging hint; these are always added, so even a viewer with no
        // section permissions gets a few lines.
        out.add("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>");
        out.add("<gray>Other pages:</gray> <yellow>/marry help 2</yellow> <dark_gray>(change the number)</dark_gray>");
        return out;
    }

    /**
     * Shows one page of the viewer's help lines. Paging uses the configured line count, and a next
     * or first-page pointer follows the page.
     */
    private boolean marryHelp(CommandSender sender, String[] tail) {
        if (!need(sender, "marry.help")) {
            return true;
        }
        List<String> lines = collectHelpLines(sender);
        // Lines per page come from config (default 9) and are clamped to the range 4 to 16, so 2
        // becomes 4 and 40 becomes 16.
        int perPage = MarryCore.getInstance().getConfig().getInt(9, "marry", "help-lines-per-page");
        if (perPage < 4) {
            perPage = 4;
        }
        if (perPage > 16) {
            perPage = 16;
        }
        // Ceiling division with a minimum of one page. For example, 23 lines at 9 per page gives
        // (23+8)/9 = 3 pages.
        int totalPages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        // The page argument goes through parsePage. The result is then clamped into 1 to
        // totalPages, so asking for page 99 of 3 shows page 3.
        int page = tail.length >= 1 ? MarryCommandSupport.parsePage(tail[0]) : 1;
        page = Math.max(1, Math.min(page, totalPages));
        reply(sender, "<light_purple>Marry</light_purple> <dark_gray>·</dark_gray> <white>Help</white> <dark_gray>|</dark_gray> <gray>page</gray> <yellow>" + page + "</yellow><gray>/</gray><yellow>" + totalPages + "</yellow>");
        // First index for the page. With 23 lines at 9 per page, page 3 starts at 18 and shows
        // indexes 18 to 22, since the loop stops at the list size.
        int from = (page - 1) * perPage;
        for (int i = from; i < Math.min(from + perPage, lines.size()); i++) {
            reply(sender, lines.get(i));
        }
        // Non-final pages point to the next one. The last page of a multi-page help points back to
        // page 1, and single-page help shows no pointer.
        if (page < totalPages) {
            reply(sender, "<dark_gray>→</dark_gray> <yellow>/marry help " + (page + 1) + "</yellow> <gray>(next)</gray>");
        } else if (totalPages > 1) {
            reply(sender, "<dark_gray>→</dark_gray> <yellow>/marry help 1</yellow><gray> · first page</gray>");
        }
        return true;
    }

    /**
     * Bukkit entry point for every command registered to this executor.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Routing uses the command's registered name, not the typed label, so aliases land in the
        // same handler.
        String cmd = command.getName().toLowerCase(Locale.US);
        if ("mc".equals(cmd)) {
            return doMc(sender, args);
        }
        if ("hug".equals(cmd)) {
            return doHug(sender, args);
        }
        if ("cuddle".equals(cmd)) {
            return doCuddle(sender, args);
        }
        if ("poke".equals(cmd)) {
            return doPoke(sender, args);
        }
        // Returning false for an unknown name lets Bukkit show the command's usage text.
        if (!"marry".equals(cmd)) {
            return false;
        }
        return doMarry(sender, args);
    }

    /**
     * /mc: sends everything after the command to the partner at once. It needs a player sender,
     * marry.chat.quick and at least one word.
     */
    private boolean doMc(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        final Player player = (Player) sender;
        if (!needPlayer(player, "marry.chat.quick")) {
            return true;
        }
        if (args.length == 0) {
            reply(player, "<yellow>Add words after <gray>/mc</gray> to whisper instantly.</yellow>");
            return true;
        }
        // All arguments are joined from index 0 into one message.
        return whisperPartnerShortcut(player, MarryCommandSupport.joinFrom(args, 0));
    }

    /**
     * Sends a one-off partner message. The sender always sees their own line; the partner gets it
     * only when online, and otherwise the sender is told only they saw it.
     */
    private boolean whisperPartnerShortcut(Player player, String message) {
        UUID partnerId = data().getPartner(player.getUniqueId());
        if (partnerId == null) {
            reply(player, "<red>Find someone before sending love letters.</red>");
            return true;
        }
        // Looked up by UUID, so a null here means the partner is not online right now.
        Player online = Bukkit.getPlayer(partnerId);
        // Display name and message are both escaped, so typed angle brackets show as text rather
        // than formatting.
        String line = "<gold>[Partner whisper]</gold> <white>" + escapeTags(player.getDisplayName()) + "</white><dark_gray>: <gray>" + escapeTags(message) + "</gray>";
        platform().sendMessage(player.getUniqueId(), Texts.prefixed(line));
        if (online != null && online.isOnline()) {
            platform().sendMessage(online.getUniqueId(), Texts.prefixed(line));
        } else {
            reply(player, "<gray>Partner offline — only you saw that.</gray>");
        }
        return true;
    }

    /**
     * /hug: hugs a named online player or the nearest other player. With "top" it shows the hug
     * leaderboard. A hug adds one to the target's stored hug count.
     */
    private boolean doHug(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        final Player player = (Player) sender;
        if (!needPlayer(player, "marry.hug")) {
            return true;
        }
        // Expired proposals are cleared here as well as in /marry, using the same clock.
        sessions().pruneExpiredProposalClocks(System.currentTimeMillis());

        // Hug radius (default 5.0) picks the nearest target; the action broadcast below reaches
        // three times that, 15 blocks by default.
        double radius = MarryCore.getInstance().getConfig().getDouble(5.0, "marry", "hug-near-radius");
        // "top" is checked before any name lookup, so /hug top always opens the leaderboard even
        // if a player has that name.
        if (args.length >= 1 && "top".equalsIgnoreCase(args[0])) {
            hugTopBoard(player, args.length >= 2 ? MarryCommandSupport.parsePage(args[1]) : 1);
            return true;
        }

        final Player target;
        if (args.length >= 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                reply(player, "<red>Can't find <gray>" + escapeTags(args[0]) + "</gray> online.</red>");
                return true;
            }
        } else {
            target = MarryCommandSupport.nearestOtherPlayer(player, radius);
            if (target == null) {
                reply(player, "<yellow>Nobody close enough — try <gray>/hug Name</gray>.</yellow>");
                return true;
            }
        }
        // A self hug, reachable by naming yourself, is announced but does not add to any hug
        // count.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            reply(player, "<gold>Self hug.</gold>");
            MarryCommandSupport.broadcastAction(player.getLocation(), radius * 3.0, platform(), "<gray>" + player.getName() + " hugs themselves.</gray>");
            return true;
        }
        // Only the receiver's count rises; the hugger's stays the same.
        data().addHugReceived(target.getUniqueId(), 1);
        MarryCommandSupport.broadcastAction(player.getLocation(), radius * 3.0, platform(), "<gray>" + player.getName() + " hugs " + target.getName() + ".</gray>");
        platform().sendMessage(target.getUniqueId(), Texts.prefixed("<gray>Hug from " + player.getName() + "</gray>"));
        reply(player, "<green>Done.</green>");
        return true;
    }

    /**
     * Prints one page of players ranked by hugs received. Only players in a current marriage are
     * included, because collectHugLeaders draws its IDs from marriage records.
     */
    private void hugTopBoard(final Player viewer, final int page) {
        int pageSize = MarryCore.getInstance().getConfig().getInt(8, "marry", "list-page-size");
        List<UUID> ordered = new ArrayList<>(collectHugLeaders());
        if (ordered.isEmpty()) {
            reply(viewer, "<yellow>Hug leaderboard is serene and empty ❤ Invite friends!</yellow>");
            return;
        }
        // Sorts by hug count, highest first. Ties fall back to UUID order, so equal counts always
        // list in the same order between calls.
        Collections.sort(ordered, new Comparator<UUID>() {
            @Override
            public int compare(UUID o1, UUID o2) {
                int hugs = Long.compare(data().getHugCount(o2), data().getHugCount(o1));
                if (hugs != 0) {
                    return hugs;
                }
                return o1.compareTo(o2);
            }
        });
        // Page size is the shared list-page-size (default 8). Page 2 at size 8 starts at index 8;
        // a start past the end shows the empty-page message.
        int from = (page - 1) * pageSize;
        if (from >= ordered.size()) {
            reply(viewer, "<yellow>That page is still empty.</yellow>");
            return;
        }
        reply(viewer, "<light_purple>Most hugged adventurers — page <white>" + page + "</white></light_purple>");
        for (int i = from; i < Math.min(from + pageSize, ordered.size()); i++) {
            UUID id = ordered.get(i);
            OfflinePlayer off = Bukkit.getOfflinePlayer(id);
            // Players whose name is unknown to the server show as the first 8 characters of their
            // UUID.
            String pname = off.getName() == null ? id.toString().substring(0, 8) : off.getName();
            reply(viewer, "<gray>" + (i + 1) + ".</gray> <white>" + pname + "</white> <dark_gray>—</dark_gray> <gold>" + data().getHugCount(id) + "</gold> hugs");
        }
    }

    /**
     * Gathers both partners of every marriage record. The set drops duplicates, so each player
     * appears once even if found in more than one record.
     */
    private Set<UUID> collectHugLeaders() {
        Set<UUID> ids = new HashSet<>();
        for (MarriageRecord record : data().getMarriagesView().values()) {
            ids.add(record.getPartnerA());
            ids.add(record.getPartnerB());
        }
        return ids;
    }

    /**
     * /cuddle (the open social command, gated by marry.social.cuddle rather than the partner-only
     * node). It picks a named or nearest player and only broadcasts the action; no count is stored
     * and no direct message is sent.
     */
    private boolean doCuddle(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        final Player player = (Player) sender;
        if (!needPlayer(player, "marry.social.cuddle")) {
            return true;
        }
        double radius = MarryCore.getInstance().getConfig().getDouble(5.0, "marry", "hug-near-radius");
        final Player target;
        if (args.length >= 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                reply(player, "<red>They're not here.</red>");
                return true;
            }
        } else {
            target = MarryCommandSupport.nearestOtherPlayer(player, radius);
            if (target == null) {
                reply(player, "<yellow>Nobody close enough.</yellow>");
                return true;
            }
        }
        MarryCommandSupport.broadcastAction(player.getLocation(), radius * 3.0, platform(), "<gray>" + player.getName() + " cuddles " + target.getName() + ".</gray>");
        return true;
    }

    /**
     * /poke: needs a named online target. The action is broadcast within 3.5 times the hug radius
     * (17.5 blocks by default), and the target also gets a direct message.
     */
    private boolean doPoke(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        final Player player = (Player) sender;
        if (!needPlayer(player, "marry.social.poke")) {
            return true;
        }
        if (args.length == 0) {
            reply(player, "<yellow>/poke Name</yellow>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            reply(player, "<red>They must be online.</red>");
            return true;
        }
        double radius = MarryCore.getInstance().getConfig().getDouble(5.0, "marry", "hug-near-radius");
        // The radius multiplier here is 3.5, a bit wider than the 3.0 used by /hug and /cuddle.
        MarryCommandSupport.broadcastAction(player.getLocation(), radius * 3.5, platform(), "<yellow>" + player.getName() + " pokes " + target.getName() + ".</yellow>");
        platform().sendMessage(target.getUniqueId(), Texts.prefixed("<gray>Poke from " + player.getName() + "</gray>"));
        return true;
    }

    /**
     * Runs /marry. With no arguments it prints a starter line. A reserved first word goes to
     * branch; anything else is taken as a player name to propose to.
     */
    private boolean doMarry(CommandSender sender, String[] args) {
        if (args.length == 0) {
            reply(sender, "<white>Start with <yellow>/marry &lt;player&gt;</yellow>, <yellow>/marry accept</yellow>, or read the <yellow>/marry help</yellow> scrolls ❤</white>");
            return true;
        }
        // Expired proposals are cleared before any subcommand, so accept and deny do not see stale
        // entries.
        sessions().pruneExpiredProposalClocks(System.currentTimeMillis());

        // Lowercased with Locale.US so matching does not depend on the server's locale.
        String head = args[0].toLowerCase(Locale.US);
        if (RESERVED.contains(head)) {
            return branch(sender, head, Arrays.copyOfRange(args, 1, args.length));
        }

        // Proposals need a player sender; the console can only use reserved subcommands.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only for proposals.");
            return true;
        }
        return propose((Player) sender, args[0]);
    }

    /**
     * Sends one reserved subcommand to its handler. Player-only actions refuse the console first,
     * then check their node. help, info and ceremony check permissions inside their handlers. The
     * staff actions accept any sender through need.
     */
    private boolean branch(CommandSender sender, String head, String[] tail) {
        if ("help".equals(head)) {
            return marryHelp(sender, tail);
        }

        // Null for console and other non-player senders; the player-only branches test this before
        // casting.
        final Player ps = sender instanceof Player ? (Player) sender : null;

        if ("accept".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.accept")) {
                return true;
            }
            return accept(ps);
        }
        if ("deny".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.deny")) {
                return true;
            }
            return deny(ps);
        }
        if ("info".equals(head)) {
            return info(sender, tail);
        }
        if ("divorce".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.divorce")) {
                return true;
            }
            return divorce(ps, tail);
        }
        if ("chat".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.chat")) {
                return true;
            }
            return toggleChat(ps);
        }
        if ("tp".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.tp")) {
                return true;
            }
            return tpPartner(ps);
        }
        if ("home".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.home")) {
                return true;
            }
            return tpHome(ps);
        }
        if ("sethome".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.home.set")) {
                return true;
            }
            return setHome(ps);
        }
        if ("gift".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.gift")) {
                return true;
            }
            return gift(ps);
        }
        if ("chest".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.chest")) {
                return true;
            }
            return chest(ps);
        }
        if ("pvpon".equals(head) || "pvpoff".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.pvp")) {
                return true;
            }
            return pvp(ps, "pvpon".equals(head));
        }
        if ("daily".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.daily")) {
                return true;
            }
            return daily(ps);
        }
        if ("kiss".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.kiss")) {
                return true;
            }
            return partnerMoment(ps, "kiss");
        }
        // The partner-only cuddle is gated by marry.partnercuddle, separate from
        // marry.social.cuddle on the /cuddle command.
        if ("cuddle".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.partnercuddle")) {
                return true;
            }
            return partnerMoment(ps, "cuddle");
        }
        if ("gender".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.gender")) {
                return true;
            }
            return gender(ps, tail);
        }
        if ("heart".equals(head)) {
            if (ps == null) {
                return failPlayer(sender);
            }
            if (!needPlayer(ps, "marry.heart")) {
                return true;
            }
            return toggleHeart(ps);
        }
        // list and the staff branches below use need, so the console may run them.
        if ("list".equals(head)) {
            if (!need(sender, "marry.list")) {
                return true;
            }
            return list(sender, tail);
        }
        if ("forcemarry".equals(head)) {
            if (!need(sender, "marry.forcemarry")) {
                return true;
            }
            return forceMarry(sender, tail);
        }
        if ("forcedivorce".equals(head)) {
            if (!need(sender, "marry.forcedivorce")) {
                return true;
            }
            return forceDivorce(sender, tail);
        }
        if ("reload".equals(head)) {
            if (!need(sender, "marry.reload")) {
                return true;
            }
            return reload(sender);
        }
        if ("priest".equals(head)) {
            if (!need(sender, "marry.grantpriest")) {
                return true;
            }
            return priest(sender, tail);
        }
        // ceremony has no node check here; priestCapable inside the handler decides who may
        // officiate.
        if ("ceremony".equals(head)) {
            return ceremony(sender, tail);
        }

        // Reply for any head that reached branch without matching one of the cases above.
        reply(sender, "<red>Unknown pledge.</red>");
        return true;
    }

    /**
     * Shared refusal for player-only subcommands. It returns true so Bukkit does not also print
     * usage.
     */
    private boolean failPlayer(CommandSender sender) {
        sender.sendMessage("Players only.");
        return true;
    }

    /**
     * Proposes to an online player by exact name. Both sides must be unmarried and distinct. The
     * proposal is stored in sessions, and the target must answer with accept or deny.
     */
    private boolean propose(final Player sender, String name) {
        if (!needPlayer(sender, "marry.propose")) {
            return true;
        }
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            reply(sender, "<red>They're offline — wait for butterflies.</red>");
            return true;
        }
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            reply(sender, "<gold>You still need someone else ❤");
            return true;
        }
        MarriageDataStore store = data();
        // Both sides must have no partner. Accept checks this again, because either could marry
        // someone else while the proposal waits.
        if (store.getPartner(sender.getUniqueId()) != null || store.getPartner(target.getUniqueId()) != null) {
            reply(sender, "<yellow>Hearts busy elsewhere.</yellow>");
            return true;
        }
        // Stores the proposal in sessions. Expiry is handled there and by the prune calls at the
        // start of /marry and /hug.
        sessions().registerProposal(sender.getUniqueId(), target.getUniqueId());
        // The timeout (default 60 seconds) is read here only to show in the confirmation.
        long sec = MarryCore.getInstance().getConfig().getLong(60L, "marry", "proposal-timeout-seconds");
        reply(sender, "<green>Proposal sent (" + sec + "s).</green>");
        reply(target, "<yellow>" + sender.getName() + " proposed. <gray>/marry accept</gray> or <gray>/marry deny</gray></yellow>");
        // Onlookers within a fixed 12 blocks see the proposal.
        MarryCommandSupport.broadcastAction(sender.getLocation(), 12.0, platform(), "<gray>" + sender.getName() + " proposed to " + target.getName() + ".</gray>");
        return true;
    }

    /**
     * Turns the player's pending proposal into a marriage. It checks again that the suitor is
     * online and that neither side married in the meantime. The pending entry is cleared on every
     * path that finds one.
     */
    private boolean accept(Player player) {
        PendingProposal incoming = sessions().getIncoming(player.getUniqueId());
        if (incoming == null) {
            reply(player, "<yellow>No ring waiting.</yellow>");
            return true;
        }
        Player suitor = Bukkit.getPlayer(incoming.from);
        // An offline suitor voids the proposal rather than leaving it pending.
        if (suitor == null) {
            sessions().clearIncoming(player.getUniqueId());
            reply(player, "<red>Suitor vanished.</red>");
            return true;
        }
        // Either side may have married since the proposal was made, so the pending entry is
        // dropped instead of creating a second marriage.
        if (data().getPartner(player.getUniqueId()) != null || data().getPartner(suitor.getUniqueId()) != null) {
            sessions().clearIncoming(player.getUniqueId());
            reply(player, "<red>Vows conflict.</red>");
            return true;
        }
        // The pending entry is cleared before the marriage is created, so a second accept finds
        // nothing.
        sessions().clearIncoming(player.getUniqueId());
        data().createMarriage(suitor.getUniqueId(), player.getUniqueId());
        platform().broadcast("<gray>" + suitor.getName() + " and " + player.getName() + " are now partners.</gray>");
        ConfigManager cfg = MarryCore.getInstance().getConfig();
        // Celebration effects run if either the sound or the particles flag is on; both default to
        // true.
        if (cfg.getBoolean(true, "marry", "proposal-accept-effects", "sound")
                || cfg.getBoolean(true, "marry", "proposal-accept-effects", "particles")) {
            Compatibility.playMarriageCelebrate(suitor, player, plugin.getLogger());
        }
        reply(suitor, "<green>" + player.getName() + " accepted.</green>");
        reply(player, "<green>You're married!</green>");
        return true;
    }

    /**
     * Drops the pending proposal. The proposer is then messaged by UUID from the stored proposal,
     * whether or not they are still online.
     */
    private boolean deny(Player player) {
        PendingProposal incoming = sessions().getIncoming(player.getUniqueId());
        if (incoming == null) {
            reply(player, "<yellow>Nothing pending.</yellow>");
            return true;
        }
        sessions().clearIncoming(player.getUniqueId());
        reply(player, "<gray>Declined politely.</gray>");
        // Uses the proposer UUID kept in the proposal, not a player lookup.
        platform().sendMessage(incoming.from, Texts.prefixed("<yellow>" + player.getName() + " declined — stay kind.</yellow>"));
        return true;
    }

    /**
     * Shows marriage details for the viewer, or for a named player. The self form needs a player
     * sender and marry.info.self. The named form needs marry.info.other or marry.admin and a
     * player the server has seen.
     */
    private boolean info(CommandSender viewer, String[] tail) {
        OfflinePlayer subject;
        if (tail.length == 0) {
            if (!(viewer instanceof Player)) {
                viewer.sendMessage("Console: specify a player — /marry info <name>");
                return true;
            }
            if (!needPlayer((Player) viewer, "marry.info.self")) {
                return true;
            }
            subject = (Player) viewer;
        } else {
            // The console form needs either node. The next check repeats this for players, with a
            // MiniMessage reply instead.
            if (!(viewer instanceof Player) && !viewer.hasPermission("marry.admin") && !viewer.hasPermission("marry.info.other")) {
                viewer.sendMessage("Console needs marry.admin or marry.info.other.");
                return true;
            }
            // Players (and any non-player that passed above) must hold marry.info.other or
            // marry.admin to look up others.
            if (!viewer.hasPermission("marry.info.other") && !viewer.hasPermission("marry.admin")) {
                reply(viewer, "<red>You lack marry.info.other (or marry.admin).</red>");
                return true;
            }
            Player onlineLookup = Bukkit.getPlayerExact(tail[0]);
            // Prefers the online player, whose exact name resolves reliably, and falls back to an
            // offline lookup by name.
            subject = onlineLookup != null ? onlineLookup : Bukkit.getOfflinePlayer(tail[0]);
            // Rejects names the server has never seen, unless the player is online.
            if (!subject.hasPlayedBefore() && !subject.isOnline()) {
                reply(viewer, "<red>No stories for that traveller.</red>");
                return true;
            }
        }
        UUID id = subject.getUniqueId();
        MarriageRecord mr = data().getMarriage(id);
        if (mr == null) {
            reply(viewer, "<gray>" + displayName(subject) + " wears no ring.</gray>");
            Gender g = data().getGender(id);
            if (g != null) {
                reply(viewer, "<dark_gray>Pronouns card: <white>" + g.label() + "</white>.</dark_gray>");
            }
            return true;
        }
        // The other partner in the record, looked up from the subject's side; if it is null, the
        // name shows as "?".
        UUID mateId = mr.partnerOf(id);
        OfflinePlayer mate = mateId != null ? Bukkit.getOfflinePlayer(mateId) : null;
        String mateName = mate != null ? displayName(mate) : "?";
        // Formatted in the server's default time zone as year-month-day hour:minute.
        String since = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mr.getMarriedSinceMillis()));
        reply(viewer, "<light_purple>Partner:</light_purple> <white>" + mateName + "</white>");
        reply(viewer, "<gray>Together since <white>" + since + "</white></gray>");
        reply(viewer, "<gray>Partner sparring: " + (mr.isPvpBetweenPartners() ? "<red>enabled</red>" : "<green>protected</green>") + "</gray>");
        Gender g = data().getGender(id);
        if (g != null) {
            reply(viewer, "<dark_gray>Locket label: <white>" + g.label() + "</white></dark_gray>");
        }
        return true;
    }

    /**
     * Falls back to "?" for a null player, or to the first 8 UUID characters when the name is
     * unknown.
     */
    private String displayName(OfflinePlayer p) {
        return p == null ? "?" : p.getName() == null ? p.getUniqueId().toString().substring(0, 8) : p.getName();
    }

    /**
     * Divorce in two steps. A bare /marry divorce queues a confirmation in sessions. /marry
     * divorce confirm removes the marriage only if sessions reports that confirmation as still
     * valid.
     */
    private boolean divorce(Player player, String[] tail) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<yellow>You've got nothing formal to dissolve.</yellow>");
            return true;
        }
        // "confirm" is matched ignoring case; any other word starts or restarts the confirmation.
        if (tail.length >= 1 && "confirm".equalsIgnoreCase(tail[0])) {
            if (!sessions().finalizeDivorceIfConfirmed(player.getUniqueId())) {
                reply(player, "<yellow>Confirmation expired — run <gray>/marry divorce</gray> again to start over.</yellow>");
                return true;
            }
            data().removeMarriageFor(player.getUniqueId());
            reply(player, "<gray>Chapter lovingly closed ❤");
            // The partner is taken from the record fetched before removal, so it is still known
            // after the data store has dropped the marriage.
            UUID partnerId = mr.partnerOf(player.getUniqueId());
            if (partnerId != null) {
                Player online = Bukkit.getPlayer(partnerId);
                if (online != null) {
                    reply(online, "<gray>You're divorced.</gray>");
                }
            }
            platform().broadcast("<gray>" + player.getName() + " divorced.</gray>");
            return true;
        }
        // Any call without a valid confirm, including repeats, queues a fresh confirmation.
        sessions().queueDivorceConfirmation(player.getUniqueId());
        reply(player, "<gold>Really sure? Reply <yellow>/marry divorce confirm</yellow> before this candle burns out ❤");
        return true;
    }

    /**
     * Flips the player's partner-chat flag. It needs a current partner; the new state is worked
     * out from the stored one, not kept here.
     */
    private boolean toggleChat(Player player) {
        if (data().getPartner(player.getUniqueId()) == null) {
            reply(player, "<red>You need a sweetheart first ❤");
            return true;
        }
        // Reads the stored flag and writes its inverse, so two calls in a row restore the first
        // state.
        boolean next = !data().isPartnerChatEnabled(player.getUniqueId());
        data().setPartnerChatEnabled(player.getUniqueId(), next);
        reply(player, next
                ? "<green>You're whispering in the partner channel ❤ Toggle with <yellow>/marry chat</yellow>"
                : "<yellow>Returning to vanilla chat echoes.</yellow>");
        return true;
    }

    /**
     * Flips the heart chat prefix and reports the state read back from the store. Unlike partner
     * chat, no partner is required.
     */
    private boolean toggleHeart(Player player) {
        data().toggleHeartChat(player.getUniqueId());
        reply(player, data().isHeartChatEnabled(player.getUniqueId())
                ? "<pink>❤ sparkle prefix shimmered ON."
                : "<gray>Pocketed the sparkly prefix ❤");
        return true;
    }

    /**
     * Teleports the player to their online partner. The checks run in order: marriage, partner
     * online, cooldown, world rule, destination, existing warmup. After that the player either
     * moves at once or waits out a stand-still warmup.
     */
    private boolean tpPartner(final Player player) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>You're not partnered.</red>");
            return true;
        }
        final UUID partnerId = mr.partnerOf(player.getUniqueId());
        final Player partner = partnerId != null ? Bukkit.getPlayer(partnerId) : null;
        if (partner == null || !partner.isOnline()) {
            reply(player, "<gray>Partner offline.</gray>");
            return true;
        }
        // The cooldown is checked before the warmup starts; it is set only by
        // executePartnerTeleport after a move succeeds.
        if (sessions().teleportOnCooldown(player.getUniqueId())) {
            long remain = sessions().teleportCooldownRemainingMs(player.getUniqueId());
            // Shown in whole seconds, truncated: 4500 ms remaining shows as 4s.
            reply(player, "<yellow>Teleport cooldown: <white>" + (remain / 1000L) + "s</white></yellow>");
            return true;
        }
        ConfigManager cfg = MarryCore.getInstance().getConfig();
        final boolean cross = cfg.getBoolean(true, "marry", "teleport-cross-world");
        // With cross-world teleport disabled (it defaults to enabled), both players must share a
        // world at request time. The execute step checks this again.
        if (!cross && !partner.getWorld().equals(player.getWorld())) {
            reply(player, "<red>Same world only.</red>");
            return true;
        }
        if (resolveSafeNearby(partner) == null) {
            reply(player, "<red>No safe spot near partner.</red>");
            return true;
        }
        // A player may have only one warmup at a time, whether for partner or home teleport.
        if (plugin.getTeleportWarmups().isWarming(player.getUniqueId())) {
            reply(player, "<yellow>Already teleporting.</yellow>");
            return true;
        }
        // Warmup defaults to 3 seconds; the stand-still radius (default 0.5) is passed to the
        // warmup tracker.
        long warmSec = cfg.getLong(3L, "marry", "teleport-partner-warmup-seconds");
        double standStill = cfg.getDouble(0.5, "marry", "teleport-stand-still-radius");
        // Zero or a negative warmup skips the stand-still phase and teleports at once.
        if (warmSec <= 0L) {
            executePartnerTeleport(player, partnerId, cross);
            return true;
        }
        reply(player, "<gray>Stand still… <white>" + warmSec + "s</white></gray>");
        // Seconds become server ticks at 20 per second, so 3 seconds is 60 ticks.
        plugin.getTeleportWarmups().start(player, warmSec * 20L, standStill, new Runnable() {
            @Override
            public void run() {
                executePartnerTeleport(player, partnerId, cross);
            }
        });
        return true;
    }

    /**
     * Final teleport step, run at once or after the warmup. It checks the marriage, the partner's
     * online state, the world rule and the destination again, because any of them may have changed
     * while the player stood still.
     */
    private void executePartnerTeleport(Player player, UUID partnerUuid, boolean crossWorld) {
        if (!player.isOnline()) {
            return;
        }
        // The marriage may have ended during the warmup.
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>Teleport failed.</red>");
            return;
        }
        Player partner = Bukkit.getPlayer(partnerUuid);
        if (partner == null || !partner.isOnline()) {
            reply(player, "<gray>Partner went offline.</gray>");
            return;
        }
        if (!crossWorld && !partner.getWorld().equals(player.getWorld())) {
            reply(player, "<red>Same world only.</red>");
            return;
        }
        // The destination is worked out again from the partner's current position, not the one at
        // request time.
        Location dest = resolveSafeNearby(partner);
        if (dest == null) {
            reply(player, "<red>No safe spot.</red>");
            return;
        }
        player.teleport(dest);
        // The cooldown starts only after the teleport call, so failed attempts do not use it up.
        sessions().markTeleport(player.getUniqueId());
        reply(player, "<green>Teleported.</green>");
        platform().sendMessage(partnerUuid, Texts.prefixed("<gray>" + player.getName() + " teleported to you.</gray>"));
    }

    /**
     * Returns a copy of the target's location shifted half a block on x and z and 0.1 up. Cloning
     * keeps the partner's own Location object unchanged.
     */
    private Location resolveSafeNearby(Player target) {
        return target.getLocation().clone().add(0.5, 0.1, 0.5);
    }

    /**
     * Teleports the player to the couple's saved home, with the same warmup tracker as partner
     * teleport. It reads teleport-home-warmup-seconds and does not check or set the teleport
     * cooldown.
     */
    private boolean tpHome(final Player player) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>You need a partner.</red>");
            return true;
        }
        MarriageHome home = mr.getHome();
        // A home whose stored location cannot be rebuilt counts as no home.
        if (home == null || home.toLocation() == null) {
            reply(player, "<yellow>No home set — <gray>/marry sethome</gray></yellow>");
            return true;
        }
        // Shares the one-warmup-per-player rule with tpPartner.
        if (plugin.getTeleportWarmups().isWarming(player.getUniqueId())) {
            reply(player, "<yellow>Already teleporting.</yellow>");
            return true;
        }
        ConfigManager cfg = MarryCore.getInstance().getConfig();
        long warmSec = cfg.getLong(3L, "marry", "teleport-home-warmup-seconds");
        double standStill = cfg.getDouble(0.5, "marry", "teleport-stand-still-radius");
        if (warmSec <= 0L) {
            executeHomeTeleport(player);
            return true;
        }
        reply(player, "<gray>Stand still… <white>" + warmSec + "s</white></gray>");
        plugin.getTeleportWarmups().start(player, warmSec * 20L, standStill, new Runnable() {
            @Override
            public void run() {
                executeHomeTeleport(player);
            }
        });
        return true;
    }

    /**
     * Final home teleport step. It checks the marriage and home again, since either may change or
     * go away during the warmup.
     */
    private void executeHomeTeleport(Player player) {
        if (!player.isOnline()) {
            return;
        }
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>Teleport failed.</red>");
            return;
        }
        MarriageHome home = mr.getHome();
        Location loc = home == null ? null : home.toLocation();
        if (loc == null) {
            reply(player, "<red>Home unavailable.</red>");
            return;
        }
        player.teleport(loc);
        reply(player, "<green>Teleported home.</green>");
    }

    /**
     * Saves the player's current location as the home on their marriage record. Either partner may
     * overwrite it.
     */
    private boolean setHome(Player player) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>You need a partner.</red>");
            return true;
        }
        // Returns null for a location that cannot be saved, which is reported instead of storing
        // it.
        MarriageHome mh = MarriageHome.fromLocation(player.getLocation());
        if (mh == null) {
            reply(player, "<red>Can't save this location.</red>");
            return true;
        }
        data().setHome(mr, mh);
        reply(player, "<green>Home saved.</green>");
        return true;
    }

    /**
     * Moves the whole held stack to the online partner. Anything that does not fit in their
     * inventory is dropped at their feet.
     */
    private boolean gift(Player player) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>Who would you surprise?</red>");
            return true;
        }
        UUID pid = mr.partnerOf(player.getUniqueId());
        Player partner = pid != null ? Bukkit.getPlayer(pid) : null;
        if (partner == null) {
            reply(player, "<yellow>Partner offline — gift waits in your inventory.</yellow>");
            return true;
        }
        // Uses the single main-hand slot; an empty hand reads as AIR, or null.
        ItemStack hand = player.getInventory().getItemInHand();
        if (hand == null || hand.getType() == Material.AIR) {
            reply(player, "<yellow>Hold something sparkly first ❤");
            return true;
        }
        // The stack is cloned before the hand is cleared, so the copy sent on does not depend on
        // the emptied slot.
        ItemStack gifted = hand.clone();
        player.getInventory().setItemInHand(null);
        // addItem returns whatever could not be stored; each leftover is dropped naturally at the
        // partner's location, so nothing is lost.
        HashMap<Integer, ItemStack> spill = partner.getInventory().addItem(gifted);
        for (ItemStack left : spill.values()) {
            partner.getWorld().dropItemNaturally(partner.getLocation(), left);
        }
        reply(player, "<green>Gift sent.</green>");
        reply(partner, "<gray>Gift from <white>" + player.getName() + "</white>.</gray>");
        return true;
    }

    /**
     * Opens the couple's shared 54-slot chest. A lease in sessions, keyed by the marriage key,
     * allows one viewer at a time. The contents come from the data store, and the open GUI is
     * registered so the session can be tied to this player.
     */
    private boolean chest(Player player) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>Locks need two keys ❤");
            return true;
        }
        String key = mr.getKey();
        // If the lease is held by someone else, the holder's name is looked up to show who has the
        // chest open; an unknown name gives a generic busy message.
        if (!sessions().tryTakeCoupleChestLease(key, player.getUniqueId())) {
            UUID busyId = sessions().getCoupleChestLessee(key);
            String name = null;
            if (busyId != null) {
                OfflinePlayer off = Bukkit.getOfflinePlayer(busyId);
                if (off.getName() != null) {
                    name = off.getName();
                }
            }
            reply(player, name != null ? "<yellow>" + name + " has the chest open.</yellow>" : "<yellow>Chest busy.</yellow>");
            return true;
        }
        ItemStack[] base = data().getSharedChestContents(key);
        // A 54-slot inventory is six rows; it has no holder and is titled "Couple Chest".
        Inventory gui = Bukkit.createInventory(null, 54, "Couple Chest");
        gui.setContents(base);
        // The session is registered before the inventory opens, so the GUI is already tied to this
        // player and key when it appears.
        sessions().registerChestSession(player, key);
        player.openInventory(gui);
        reply(player, "<gray>Couple chest.</gray>");
        return true;
    }

    /**
     * Sets partner PvP on the player's marriage record. Either partner can switch it, and it
     * applies to both.
     */
    private boolean pvp(Player player, boolean on) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>No playful duels without vows.</red>");
            return true;
        }
        data().updatePvp(mr, on);
        reply(player, on
                ? "<yellow>Tickles may hurt now — PvP <red>ON</red> between partners."
                : "<green>Soft mode — PvP <white>OFF</white> between partners ❤");
        return true;
    }

    /**
     * Couple daily reward, claimable once per cooldown window per marriage by either partner. The
     * claim is recorded before the rewards go out. Money and XP are split between the partners;
     * each bonus item is given in full to each partner.
     */
    private boolean daily(Player player) {
        ConfigManager cfg = MarryCore.getInstance().getConfig();
        if (!cfg.getBoolean(true, "marry", "daily-reward", "enabled")) {
            reply(player, "<gray>Chest is closed today.</gray>");
            return true;
        }
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>Romance first, treasure second ❤");
            return true;
        }
        int hours = cfg.getInt(24, "marry", "daily-reward", "cooldown-hours");
        // The int hours times a long literal gives a long result, so 24 hours is 86,400,000 ms.
        long window = hours * 3600000L;
        Long last = data().getCoupleDailyLastClaim(mr.getKey());
        long now = System.currentTimeMillis();
        // No previous claim (null) always allows a claim. Otherwise the full window must have
        // passed since the last one.
        if (last != null && now - last < window) {
            long remain = window - (now - last);
            reply(player, "<yellow>Patience — next bundle in <white>" + (remain / 3600000L) + "h</white>.</yellow>");
            return true;
        }
        // Recorded before any reward goes out, so the couple's window starts now even if a later
        // step does nothing.
        data().markCoupleDailyClaim(mr.getKey());

        double money = cfg.getDouble(0.0, "marry", "daily-reward", "money");
        int xp = cfg.getInt(0, "marry", "daily-reward", "xp");
        UUID partnerId = mr.partnerOf(player.getUniqueId());
        distributeMoneySplit(money, player, partnerId);
        giveXpSplit(xp, player, partnerId);
        parseItemGrants(cfg.getString("", "marry", "daily-reward", "bonus-items"), player, partnerId);
        reply(player, "<green>Couple bundle claimed ❤");
        return true;
    }

    /**
     * Splits the money reward evenly and deposits one half to each partner. Nothing happens when
     * the amount is not positive or no economy is active. For example, 100.0 pays 50.0 to each.
     */
    private void distributeMoneySplit(double amount, Player actor, UUID partnerId) {
        if (amount <= 0 || !plugin.getEconomy().isActive()) {
            return;
        }
        double half = amount / 2.0;
        plugin.getEconomy().deposit(actor, half);
        if (partnerId != null) {
            // The partner is paid through their OfflinePlayer, so they receive money even while
            // offline.
            plugin.getEconomy().deposit(Bukkit.getOfflinePlayer(partnerId), half);
        }
    }

    /**
     * Gives each partner half the XP reward, with a floor of one point. The partner gets it only
     * while online.
     */
    private void giveXpSplit(int xp, Player actor, UUID partnerId) {
        if (xp <= 0) {
            return;
        }
        // Integer halving with a floor of 1: 7 XP gives 3 each, and 1 XP gives 1 each.
        int share = Math.max(1, xp / 2);
        actor.giveExp(share);
        Player online = partnerId != null ? Bukkit.getPlayer(partnerId) : null;
        if (online != null && online.isOnline()) {
            online.giveExp(share);
        }
    }

    /**
     * Reads the bonus-items config value as comma-separated material:amount pairs. Each pair that
     * parses becomes one stack, given to the player and, if online, to the partner.
     */
    private void parseItemGrants(String blob, Player actor, UUID partnerId) {
        if (blob == null || blob.trim().isEmpty()) {
            return;
        }
        // For example, "diamond:3, bread:x, stone" gives 3 diamonds, 1 bread (a bad number becomes
        // 1), and nothing for stone.
        for (String piece : blob.split(",")) {
            // Only entries with exactly one colon are used, so namespaced forms such as
            // minecraft:diamond:2 split into three parts and are skipped.
            String[] pair = piece.trim().split(":");
            if (pair.length != 2) {
                continue;
            }
            Material mat = Material.matchMaterial(pair[0].trim());
            if (mat == null || mat == Material.AIR) {
                continue;
            }
            int amt;
            // A non-numeric amount falls back to 1 instead of dropping the entry.
            try {
                amt = Integer.parseInt(pair[1].trim());
            } catch (NumberFormatException ignored) {
                amt = 1;
            }
            // The amount is clamped to 1 to 64: 0 becomes 1 and 200 becomes 64.
            ItemStack stack = new ItemStack(mat, Math.max(1, Math.min(64, amt)));
            spillGive(actor, stack.clone());
            // Each receiver gets a separate clone, so the two inventories never share one
            // ItemStack object.
            Player onlinePartner = partnerId != null ? Bukkit.getPlayer(partnerId) : null;
            if (onlinePartner != null) {
                spillGive(onlinePartner, stack.clone());
            }
        }
    }

    /**
     * Adds the stack to the receiver's inventory and drops any overflow at their feet.
     */
    private void spillGive(Player receiver, ItemStack stack) {
        HashMap<Integer, ItemStack> spill = receiver.getInventory().addItem(stack);
        for (ItemStack left : spill.values()) {
            receiver.getWorld().dropItemNaturally(receiver.getLocation(), left);
        }
    }

    /**
     * Partner-only kiss or cuddle. Both partners get the line directly. When the matching public
     * option is on (it defaults to off), nearby players also see it.
     */
    private boolean partnerMoment(Player player, String vibe) {
        MarriageRecord mr = data().getMarriage(player.getUniqueId());
        if (mr == null) {
            reply(player, "<red>You need someone to flirt with ❤");
            return true;
        }
        UUID pid = mr.partnerOf(player.getUniqueId());
        Player partner = pid != null ? Bukkit.getPlayer(pid) : null;
        if (partner == null) {
            reply(player, "<yellow>Partner offline — save the drama for later ❤");
            return true;
        }
        // Only "kiss" reads kiss-public; any other value reads the cuddle setting.
        boolean pub = "kiss".equals(vibe)
                ? MarryCore.getInstance().getConfig().getBoolean(false, "marry", "partner-actions", "kiss-public")
                : MarryCore.getInstance().getConfig().getBoolean(false, "marry", "partner-actions", "cuddle-public");
        String line;
        if ("kiss".equals(vibe)) {
            line = "<gray>" + player.getName() + " kisses " + partner.getName() + ".</gray>";
        } else {
            line = "<gray>" + player.getName() + " cuddles " + partner.getName() + ".</gray>";
        }
        if (pub) {
            // The default radius here is 8.0, not the 5.0 used elsewhere, and the broadcast
            // reaches twice that, 16 blocks by default.
            double radius = MarryCore.getInstance().getConfig().getDouble(8.0, "marry", "hug-near-radius");
            MarryCommandSupport.broadcastAction(player.getLocation(), radius * 2.0, platform(), line);
        }
        // Both partners always get the line directly, public or not.
        platform().sendMessage(player.getUniqueId(), Texts.prefixed(line));
        platform().sendMessage(partner.getUniqueId(), Texts.prefixed(line));
        return true;
    }

    /**
     * Sets the player's optional gender label from the first argument; input Gender.parseOrNull
     * rejects leaves the stored value unchanged.
     */
    private boolean gender(Player player, String[] tail) {
        if (tail.length == 0) {
            reply(player, "<yellow>/marry gender male|female|other</yellow>");
            return true;
        }
        Gender g = Gender.parseOrNull(tail[0]);
        if (g == null) {
            reply(player, "<red>Pick <white>male</white>, <white>female</white>, or <white>other</white> ❤");
            return true;
        }
        data().setGender(player.getUniqueId(), g);
        reply(player, "<green>Locket updated: <white>" + g.label() + "</white></green>");
        return true;
    }

    /**
     * Lists all marriages, oldest first. Paging uses list-page-size (default 8), and each row is
     * numbered by its overall position.
     */
    private boolean list(final CommandSender sender, final String[] tail) {
        int page = tail.length >= 1 ? MarryCommandSupport.parsePage(tail[0]) : 1;
        int pageSize = MarryCore.getInstance().getConfig().getInt(8, "marry", "list-page-size");
        List<MarriageRecord> rows = new ArrayList<>(data().getMarriagesView().values());
        // Sorted by married-since time in ascending order, so the longest marriages come first.
        Collections.sort(rows, new Comparator<MarriageRecord>() {
            @Override
            public int compare(MarriageRecord o1, MarriageRecord o2) {
                return Long.compare(o1.getMarriedSinceMillis(), o2.getMarriedSinceMillis());
            }
        });
        // Page 3 at size 8 starts at index 16; a start past the last row shows the empty-page
        // message.
        int from = (page - 1) * pageSize;
        if (from >= rows.size()) {
            reply(sender, "<yellow>Empty page.</yellow>");
            return true;
        }
        reply(sender, "<light_purple>Registered couples — page <white>" + page + "</white></light_purple>");
        for (int i = from; i < Math.min(from + pageSize, rows.size()); i++) {
            MarriageRecord row = rows.get(i);
            reply(sender, "<gray>" + (i + 1) + ".</gray> <white>" + displayName(Bukkit.getOfflinePlayer(row.getPartnerA()))
                    + "</white> <light_purple>❤</light_purple> <white>"
                    + displayName(Bukkit.getOfflinePlayer(row.getPartnerB())) + "</white>");
        }
        return true;
    }

    /**
     * Staff command that marries two known players, online or not. It first removes any marriage
     * either one already has.
     */
    private boolean forceMarry(CommandSender sender, String[] tail) {
        if (tail.length < 2) {
            reply(sender, "<yellow>/marry forcemarry PlayerA PlayerB</yellow>");
            return true;
        }
        MarryCommandSupport.OfflinePlayerLike a = MarryCommandSupport.resolveOffline(tail[0]);
        MarryCommandSupport.OfflinePlayerLike b = MarryCommandSupport.resolveOffline(tail[1]);
        // Both names must resolve to players the server has seen before.
        if (a == null || b == null || !a.handle.hasPlayedBefore() || !b.handle.hasPlayedBefore()) {
            reply(sender, "<red>Need real adventurers.</red>");
            return true;
        }
        if (a.uuid.equals(b.uuid)) {
            reply(sender, "<red>Even weddings need two candles.</red>");
            return true;
        }
        // Existing marriages are removed first, so any former partners are left single before the
        // new record is created.
        data().removeMarriageFor(a.uuid);
        data().removeMarriageFor(b.uuid);
        data().createMarriage(a.uuid, b.uuid);
        platform().broadcast("<gray>" + a.name + " and " + b.name + " are now partners.</gray>");
        reply(sender, "<green>Done.</green>");
        return true;
    }

    /**
     * Removes the named known player's marriage, if any, and reports success even when there was
     * none.
     */
    private boolean forceDivorce(CommandSender sender, String[] tail) {
        if (tail.length == 0) {
            reply(sender, "<yellow>/marry forcedivorce Player</yellow>");
            return true;
        }
        MarryCommandSupport.OfflinePlayerLike who = MarryCommandSupport.resolveOffline(tail[0]);
        if (who == null || !who.handle.hasPlayedBefore()) {
            reply(sender, "<red>Unknown player.</red>");
            return true;
        }
        data().removeMarriageFor(who.uuid);
        reply(sender, "<green>Cleared bonds for " + who.name + ".</green>");
        return true;
    }

    /**
     * Reloads config, then data, then the economy link. If one step throws, the steps already done
     * stay applied and the exception message is shown to the sender.
     */
    private boolean reload(CommandSender sender) {
        try {
            // Config comes first so the data load and economy refresh read the new settings.
            MarryCore.getInstance().reloadConfigOnly();
            data().load();
            plugin.refreshEconomy();
            reply(sender, "<green>Config + data reloaded ❤");
        } catch (Exception exception) {
            reply(sender, "<red>Reload failed: " + exception.getMessage() + "</red>");
        }
        return true;
    }

    /**
     * Toggles the stored priest flag for a known player; it does not change permission nodes.
     */
    private boolean priest(CommandSender sender, String[] tail) {
        if (tail.length == 0) {
            reply(sender, "<yellow>/marry priest Player</yellow>");
            return true;
        }
        MarryCommandSupport.OfflinePlayerLike who = MarryCommandSupport.resolveOffline(tail[0]);
        if (who == null || !who.handle.hasPlayedBefore()) {
            reply(sender, "<red>Unknown player.</red>");
            return true;
        }
        // The new state is the inverse of the stored one, so running it twice restores the first
        // state.
        boolean next = !data().isPriest(who.uuid);
        data().setPriest(who.uuid, next);
        reply(sender, next ? "<green>" + who.name + " may officiate now ❤" : "<yellow>Revoked officiant rights for " + who.name + ".</yellow>");
        return true;
    }

    /**
     * Priest-led wedding of two online, distinct, unmarried players. The officiant needs admin,
     * the priest node, or the stored priest flag.
     */
    private boolean ceremony(CommandSender sender, String[] tail) {
        if (!priestCapable(sender)) {
            reply(sender, "<red>Need priest sparkles or marry.admin.</red>");
            return true;
        }
        if (tail.length < 2) {
            reply(sender, "<yellow>/marry ceremony PlayerA PlayerB</yellow>");
            return true;
        }
        Player a = Bukkit.getPlayerExact(tail[0]);
        Player b = Bukkit.getPlayerExact(tail[1]);
        if (a == null || b == null) {
            reply(sender, "<red>Both players must be online for the bells.</red>");
            return true;
        }
        if (a.getUniqueId().equals(b.getUniqueId())) {
            reply(sender, "<red>Even weddings need two candles.</red>");
            return true;
        }
        // Unlike forcemarry, a ceremony refuses anyone already married instead of removing their
        // marriage.
        if (data().getPartner(a.getUniqueId()) != null || data().getPartner(b.getUniqueId()) != null) {
            reply(sender, "<yellow>Someone's already spoken for.</yellow>");
            return true;
        }
        data().createMarriage(a.getUniqueId(), b.getUniqueId());
        // Non-player officiants are named "Console" in the broadcast.
        String priestName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        platform().broadcast("<light_purple>❤ " + priestName + " blesses " + a.getName() + " & " + b.getName() + " ❤");
        reply(a, "<green>You're officially each other's favorite plot twist ❤");
        reply(b, "<green>You're officially each other's favorite plot twist ❤");
        return true;
    }

    /**
     * An officiant qualifies by marry.admin, by marry.priest, or by the stored priest flag. This
     * is the same test the help page uses for its priest section.
     */
    private boolean priestCapable(CommandSender sender) {
        if (sender.hasPermission("marry.admin")) {
            return true;
        }
        if (sender.hasPermission("marry.priest")) {
            return true;
        }
        // The stored flag applies only to players, since it is keyed by player UUID.
        return sender instanceof Player && data().isPriest(((Player) sender).getUniqueId());
    }

    /**
     * Completes only the first argument: /marry gets the reserved words, and /hug gets "top".
     * Other commands and later arguments get nothing.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase(Locale.US);
        // Senders without the use, admin or help node get no suggestions at all.
        if (!hasAnyTabHint(sender)) {
            return Collections.emptyList();
        }
        if ("marry".equals(cmd) && args.length == 1) {
            // The TreeSet sorts the reserved words alphabetically. They are not filtered by
            // permission, so staff words appear for everyone who passes the check above.
            List<String> keys = new ArrayList<>(new TreeSet<>(RESERVED));
            return partial(keys, args[0]);
        }
        if ("hug".equals(cmd) && args.length == 1) {
            // Only "top" is suggested; player names are not offered here.
            return partial(Arrays.asList("top"), args[0]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps the options that start with the typed token, ignoring case. An empty token matches
     * every option.
     */
    private List<String> partial(List<String> opts, String token) {
        List<String> out = new ArrayList<>();
        String lower = token.toLowerCase(Locale.US);
        for (String opt : opts) {
            if (opt.toLowerCase(Locale.US).startsWith(lower)) {
                out.add(opt);
            }
        }
        return out;
    }
}
