// Stand-in for FML's automatic @EventBusSubscriber registration: the start calls inject() once for the mod.
package net.neoforged.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {}

    /** Finds every class in modClass's package tree annotated @EventBusSubscriber for this mod and side, and registers its
     *  static @SubscribeEvent methods: mod-bus events (IModBusEvent) on the container's bus, the others on NeoForge.EVENT_BUS.
     *  Returns the subscriber classes found. */
    public static List<Class<?>> inject(ModContainer container, Class<?> modClass) {
        List<Class<?>> found = new ArrayList<>();
        // Candidates come from walking the class files under the mod's code-source folder or jar,
        // while FML reads the mod file's scanned annotation data.
        for (String name : classNames(modClass)) {
            Class<?> c;
            try {
                // Classes load here without running static initializers, which FML's subscriber
                // does run when it loads them.
                c = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber a = c.getAnnotation(EventBusSubscriber.class);
            if (a == null || !Arrays.asList(a.value()).contains(FMLEnvironment.dist)
                    || !(a.modid().isEmpty() || a.modid().equals(container.getModId()))) continue;
            found.add(c);
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                // Methods that are not static, or that do not take exactly one Event, are skipped
                // silently here, while NeoForge's bus throws IllegalArgumentException for them.
                if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                addListener(IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]) ? container.getEventBus()
                        : NeoForge.EVENT_BUS, s, m);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent s, Method m) {
        m.setAccessible(true);
        bus.addListener(s.priority(), s.receiveCanceled(), (Class<T>) m.getParameterTypes()[0], e -> {
            try {
                m.invoke(null, e);
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException r) throw r;
                if (ex.getCause() instanceof Error err) throw err;
                throw new RuntimeException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static List<String> classNames(Class<?> modClass) {
        String pkg = modClass.getPackageName().replace('.', '/');
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) return list(root, root.resolve(pkg));
            try (FileSystem fs = FileSystems.newFileSystem(root)) {
                return list(fs.getPath("/"), fs.getPath("/" + pkg));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> list(Path root, Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).sorted().toList();
        }
    }
}
