// Stand-in for a Bukkit server's player (none can be had here): what a client would see is printed
// under the player's name.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, PotionEffect> effects = new LinkedHashMap<>();
    private boolean op;
    private boolean online;
    private boolean playedBefore;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int experience;
    private StandInInventory open;

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(server, name, id, null);
    }

    void spawn(Location at, boolean op) {
        teleport(at);
        this.op = op;
        this.online = true;
        this.playedBefore = true;
        this.gameMode = GameMode.SURVIVAL;
    }

    void leave() {
        online = false;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public int getTotalExperience() {
        return experience;
    }

    /**
     * The player's own setting wins; else the default plugin.yml declares for the node.
     */
    @Override
    public boolean hasPermission(String node) {
        Boolean own = permissions.get(node);
        if (own != null) {
            return own;
        }
        switch (server.permissionDefault(node)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public void giveExp(int amount) {
        experience += amount;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sendMessage("sound " + sound);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effects.put(effect.getType().getName(), effect);
        sendMessage("effect " + effect);
        return true;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    /**
     * The open inventory on top, or the player's own when none is open.
     */
    @Override
    public InventoryView getOpenInventory() {
        // With nothing open, the player's own inventory is the top one here, whereas Bukkit's view
        // shows the 2x2 crafting grid on top.
        Inventory top = open != null ? open : inventory;
        Player self = this;
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public HumanEntity getPlayer() {
                return self;
            }
        };
    }

    /**
     * Closes what is open first, as a client does.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired here, unlike on a server, so handlers of that event never
        // see this inventory.
        open = (StandInInventory) inventory;
        sendMessage("opens " + open);
        return getOpenInventory();
    }

    public void closeInventory() {
        if (open == null) {
            return;
        }
        InventoryView view = getOpenInventory();
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        open = null;
    }

    void putInOpen(int slot, ItemStack item) {
        if (open == null) {
            sendMessage("No inventory open.");
            return;
        }
        open.setItem(slot, item);
    }

    void printStatus(VaultEconomy economy) {
        sendMessage("at " + getLocation() + ", " + gameMode + ", " + experience + " xp, effects "
                + effects.values() + ", balance " + (economy == null ? "-" : economy.getBalance(this)));
        sendMessage("inventory: " + inventory.describe());
        if (open != null) {
            sendMessage("open: " + open);
        }
    }
}
