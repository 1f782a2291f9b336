/*
 * Reads the update-checker settings, picks Modrinth or a plain Spigot URL, fetches the response
 * body over HTTP and pulls the newest version string from it, then compares that with the running
 * version and logs one line. checkForUpdates drives the whole path; fetch makes the request, and
 * compare with number ranks the two versions. Failures thrown as exceptions, such as bad URLs,
 * non-200 answers and timeouts, end in the catch and become a logged line instead of propagating.
 */
package dev.cynedor.marry.common.update;

import dev.cynedor.marry.common.Platform;
import dev.cynedor.marry.common.config.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks Modrinth or a Spigot update URL for the newest version and logs one line about it.
 */
public final class UpdateChecker {

    /**
     * Bounds both the connection and the whole request, so a host that never answers ends the
     * check as a logged failure instead of hanging.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * Modrinth lists versions newest first, so the first match is the newest.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Anchored at the start, so "rc1" has no leading digits and counts as 0.
     */
    private static final Pattern LEADING_DIGITS = Pattern.compile("^\\d+");

    private final Platform platform;
    private final ConfigManager config;
    private final String currentVersion;

    public UpdateChecker(Platform platform, ConfigManager config, String currentVersion) {
        this.platform = platform;
        this.config = config;
        this.currentVersion = currentVersion;
    }

    /**
     * Never throws: an unknown source or any failure is logged as one line. Disabled means no
     * request and no line.
     */
    public void checkForUpdates() {
        // The default true means a config without this key still checks.
        if (!config.getBoolean(true, "update-checker", "enabled")) {
            return;
        }
        // Trimmed and lower-cased, so " Spigot " still selects the Spigot branch.
        String source = config.getString("modrinth", "update-checker", "source").trim().toLowerCase(Locale.ROOT);
        try {
            String latest;
            if ("modrinth".equals(source)) {
                String api = config.getString("https://api.modrinth.com/v2", "update-checker", "modrinth-api-url");
                String project = config.getString("marry", "update-checker", "modrinth-project-id");
                // Trailing slashes are stripped before joining, so ".../v2/" and ".../v2" both
                // give ".../v2/project/marry/version" with the default project.
                Matcher matcher = VERSION_NUMBER.matcher(fetch(api.replaceAll("/+$", "") + "/project/" + project + "/version"));
                if (!matcher.find()) {
                    platform.log("Update check failed: Modrinth listed no version.");
                    return;
                }
                latest = matcher.group(1);
            } else if ("spigot".equals(source)) {
                String url = config.getString("", "update-checker", "spigot-url").trim();
                if (url.isEmpty()) {
                    platform.log("Update check skipped: update-checker.spigot-url is not set.");
                    return;
                }
                // The whole response body is taken as the bare version; trim drops a trailing
                // newline.
                latest = fetch(url).trim();
            } else {
                platform.log("Update check failed: unknown source '" + source + "'.");
                return;
            }
            // Only a strictly newer version is reported; an equal or older one counts as up to
            // date.
            if (compare(latest, currentVersion) > 0) {
                platform.log("A newer version of Marry is available: " + latest + " (you run " + currentVersion + ").");
            } else {
                platform.log("Marry is up to date (" + currentVersion + ").");
            }
        } catch (Exception exception) {
            platform.log("Update check failed: " + exception);
        }
    }

    private String fetch(String url) throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("User-Agent", "Marry/" + currentVersion).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status but 200 becomes an exception whose text, with the status and URL, is what the
        // catch in checkForUpdates logs.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
        }
        return response.body();
    }

    /**
     * Part by part as numbers, so 1.10 is newer than 1.9. A missing part counts as 0, and a part
     * reads only its leading digits, so "2-beta" counts as 2.
     */
    static int compare(String a, String b) {
        // Example: compare("1.10", "1.9") ties at 1, then 10 beats 9 and returns 1; "1.0" against
        // "1" returns 0 because the missing part reads as 0.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Long.compare(number(left, i), number(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        Matcher digits = LEADING_DIGITS.matcher(parts[index].trim());
        // A digit run too long for a long makes parseLong throw; checkForUpdates catches that and
        // logs it.
        return digits.find() ? Long.parseLong(digits.group()) : 0L;
    }
}
