// Stand-in for Minecraft's ResourceManager: finds resource files; CLASSPATH reads assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    ResourceManager CLASSPATH = id -> {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    };
}
