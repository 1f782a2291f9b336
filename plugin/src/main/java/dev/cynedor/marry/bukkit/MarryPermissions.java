/*
 * Holds the permission node strings that the commands and listeners check with hasPermission. The
 * private constructor keeps the class from being instantiated.
 */
package dev.cynedor.marry.bukkit;

public final class MarryPermissions {
    public static final String USE = "marry.use";
    public static final String ADMIN = "marry.admin";
    public static final String PRIEST = "marry.priest";
    public static final String HELP = "marry.help";
    public static final String PROPOSE = "marry.propose";
    public static final String ACCEPT = "marry.accept";
    public static final String DENY = "marry.deny";
    public static final String INFO_SELF = "marry.info.self";
    public static final String INFO_OTHER = "marry.info.other";
    public static final String DIVORCE = "marry.divorce";
    /**
     * Checked on every chat message in MarryListeners. Once it is lost, the stored partner-chat
     * toggle is switched off.
     */
    public static final String CHAT_PARTNER = "marry.chat";
    public static final String CHAT_QUICK = "marry.chat.quick";
    public static final String TP = "marry.tp";
    public static final String HOME = "marry.home";
    public static final String SET_HOME = "marry.home.set";
    public static final String GIFT = "marry.gift";
    public static final String CHEST = "marry.chest";
    public static final String PVP_TOGGLE = "marry.pvp";
    public static final String DAILY = "marry.daily";
    public static final String KISS = "marry.kiss";
    public static final String PARTNER_CUDDLE = "marry.partnercuddle";
    public static final String GENDER = "marry.gender";
    /**
     * Gates the heart prefix that MarryListeners adds to public chat.
     */
    public static final String HEART = "marry.heart";
    public static final String HUG = "marry.hug";
    public static final String SOCIAL_CUDDLE = "marry.social.cuddle";
    public static final String SOCIAL_POKE = "marry.social.poke";
    public static final String LIST = "marry.list";
    public static final String FORCE_MARRY = "marry.forcemarry";
    public static final String FORCE_DIVORCE = "marry.forcedivorce";
    public static final String RELOAD = "marry.reload";
    public static final String GRANT_PRIEST = "marry.grantpriest";

    private MarryPermissions() {
    }
}
