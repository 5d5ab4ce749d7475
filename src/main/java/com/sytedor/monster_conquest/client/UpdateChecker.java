/*
 * Runs a one-time client check for a newer mod build on the same source branch, loader and
 * Minecraft version, and posts a chat message with a download link when one is found. On the first
 * client tick with a player present and the config option enabled, it claims the started flag,
 * reads branch and loader from a bundled build resource, then fetches that branch's
 * gradle.properties on a background thread, first through the repository contents API and
 * otherwise as a raw file. The parsed result is handed back to the client thread, where
 * finishCheck compares loader, game version and mod version before messaging the player. Because
 * the flag is never cleared, a failed check is not retried.
 */
package com.sytedor.monster_conquest.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.util.ModVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Checks the active GitHub branch version for the same mod loader and Minecraft version. */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public final class UpdateChecker {
    /**
     * Built only by buildMetadata, so both fields are non-empty and the branch is never HEAD or
     * unknown.
     */
    private record BuildMetadata(String branch, String loader) {}
    /**
     * What the remote branch declares; built only by parseBranchInfo, so the version is non-null
     * and both strings are non-blank.
     */
    private record BranchInfo(ModVersion version, String minecraftVersion, String loader) {}

    /**
     * Shown and opened by the chat link; it points at the releases page rather than at a specific
     * file.
     */
    private static final String RELEASE_URL =
            "https://github.com/example-dev/Monster-Conquest/releases";
    /**
     * One client shared by all requests, with a 5 second connect timeout; NORMAL redirects follow
     * every redirect except one from https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Set once by compareAndSet and never cleared, so at most one check starts per game run.
     */
    private static final AtomicBoolean CHECK_STARTED = new AtomicBoolean();

    private UpdateChecker() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The compareAndSet comes last, so a missing player or disabled config does not use up the
        // single check.
        if (minecraft.player == null || !GeneralConfig.updateCheckEnabled
                || !CHECK_STARTED.compareAndSet(false, true)) {
            return;
        }

        // Version and build metadata are read on the client thread; a missing or invalid build
        // resource ends the check here with the flag already set.
        String currentVersion = currentVersion();
        BuildMetadata build;
        try {
            build = buildMetadata();
        } catch (IOException exception) {
            Monster_conquest.LOGGER.debug("Monster Conquest update check disabled: build metadata is unavailable", exception);
            return;
        }
        // Network work runs on the common pool so the tick is not blocked, and the result is
        // posted back with execute because finishCheck touches the player and chat.
        CompletableFuture.runAsync(() -> {
            try {
                BranchInfo info = loadBranchInfo(build.branch(), currentVersion);
                minecraft.execute(() -> finishCheck(minecraft, currentVersion, build, info));
            } catch (Exception failure) {
                Monster_conquest.LOGGER.debug("Monster Conquest update check failed", failure);
            }
        });
    }

    private static void finishCheck(
            Minecraft minecraft, String currentVersion, BuildMetadata build, BranchInfo info
    ) {
        // If the installed version string does not parse, only a warning is logged and no message
        // is shown.
        ModVersion current = ModVersion.parse(currentVersion);
        if (current == null) {
            Monster_conquest.LOGGER.warn("Cannot check for updates: installed mod version '{}' is invalid", currentVersion);
            return;
        }

        // A higher remote version is ignored unless it targets the same loader and exactly the
        // running game version; a branch declaring another minecraft_version yields no message
        // even if its mod_version is newer.
        boolean compatible = build.loader().equals(info.loader())
                && SharedConstants.getCurrentVersion().getName().equals(info.minecraftVersion());
        // The player is checked again because it may have left the world while the request ran.
        if (!compatible || !info.version().isNewerThan(current) || minecraft.player == null) {
            return;
        }

        String downloadUrl = RELEASE_URL;
        Component download = Component.literal(downloadUrl).withStyle(style -> style.withColor(ChatFormatting.GOLD)
                .withUnderlined(true).withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, downloadUrl)));
        // Builds the translated notice with the new and installed versions in yellow, then appends
        // the gold underlined link; false sends it to chat, not the action bar.
        minecraft.player.displayClientMessage(Component.translatable("msg.monster_conquest.update_available",
                info.version().display(), current.display()).withStyle(ChatFormatting.YELLOW).append(download), false);
    }

    private static BranchInfo loadBranchInfo(String branch, String currentVersion) throws Exception {
        // The branch is URL-encoded before being put into both addresses, so a slash in it becomes
        // %2F.
        String encodedBranch = URLEncoder.encode(branch, StandardCharsets.UTF_8);
        URI manifestApi = URI.create("https://api.github.com/repos/example-dev/Monster-Conquest/contents/"
                + "gradle.properties?ref=" + encodedBranch);
        URI manifestRaw = URI.create("https://raw.githubusercontent.com/example-dev/"
                + "Monster-Conquest/" + encodedBranch + "/gradle.properties");

        try {
            // The contents API answers with JSON whose content field holds the file as base64
            // text.
            JsonObject response = JsonParser.parseString(
                    fetch(manifestApi, "application/vnd.github+json", currentVersion)).getAsJsonObject();
            if (!response.has("content")) {
                throw new IOException("Branch metadata API response has no content");
            }
            // Whitespace is stripped because that base64 text is line-wrapped and the basic
            // decoder rejects line breaks.
            String content = response.get("content").getAsString().replaceAll("\\s+", "");
            String manifest = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
            return parseBranchInfo(manifest);
        } catch (Exception apiFailure) {
            try {
                return parseBranchInfo(fetch(manifestRaw, "application/json", currentVersion));
            } catch (Exception rawFailure) {
                // When both fail, the raw failure is thrown with the API failure attached as
                // suppressed, so the debug log shows both.
                rawFailure.addSuppressed(apiFailure);
                throw rawFailure;
            }
        }
    }

    private static String fetch(URI uri, String accept, String currentVersion)
            throws IOException, InterruptedException {
        // An 8 second per-request timeout applies on top of the client's connect timeout, and the
        // User-Agent carries the installed version string.
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(8))
                .header("Accept", accept)
                .header("User-Agent", "monster_conquest/" + currentVersion)
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; redirects are already followed by the client, so this is the
        // final status.
        if (response.statusCode() != 200) {
            throw new IOException("Branch metadata returned HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * A file with a valid mod_version but no mod_loader, for example, fails with an IOException
     * rather than returning partial data.
     */
    private static BranchInfo parseBranchInfo(String raw) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(raw));
        // A missing key reads as an empty string, which is then handed to ModVersion.parse like
        // any other value.
        ModVersion version = ModVersion.parse(properties.getProperty("mod_version", "").trim());
        if (version == null) {
            throw new IOException("Branch mod_version is invalid");
        }
        String minecraftVersion = properties.getProperty("minecraft_version", "").trim();
        String loader = properties.getProperty("mod_loader", "").trim();
        if (minecraftVersion.isBlank() || loader.isBlank()) {
            throw new IOException("Branch metadata must declare minecraft_version and mod_loader");
        }
        return new BranchInfo(version, minecraftVersion, loader);
    }

    private static String currentVersion() {
        // Falls back to 0.0.0 when no container with this mod id is found.
        return ModList.get().getModContainerById("monster_conquest")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("0.0.0");
    }

    private static BuildMetadata buildMetadata() throws IOException {
        try (InputStream stream = UpdateChecker.class.getResourceAsStream(
                "/monster_conquest_build.properties")) {
            if (stream == null) {
                throw new IOException("Missing monster_conquest_build.properties");
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String branch = properties.getProperty("gitBranch", "").trim();
            String loader = properties.getProperty("modLoader", "").trim();
            // HEAD and unknown are treated like an empty branch, so a build without a named branch
            // disables the check.
            if (branch.isEmpty() || "HEAD".equals(branch) || "unknown".equals(branch) || loader.isEmpty()) {
                throw new IOException("Build branch or loader metadata is missing or invalid");
            }
            return new BuildMetadata(branch, loader);
        }
    }

    /**
     * Returns false if either string fails to parse, otherwise true only when candidate is
     * strictly newer; nothing else in this class calls it.
     */
    static boolean isNewer(String candidate, String current) {
        ModVersion candidateVersion = ModVersion.parse(candidate);
        ModVersion currentVersion = ModVersion.parse(current);
        return candidateVersion != null && currentVersion != null
                && candidateVersion.isNewerThan(currentVersion);
    }
}
