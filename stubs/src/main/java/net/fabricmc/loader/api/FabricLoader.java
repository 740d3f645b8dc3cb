package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric loader's FabricLoader, not the real class. The mods are read from every
 * {@code fabric.mod.json} on the class path; the config dir is {@code <gameDir>/config}.
 */
public class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();

    /** Reads the mods on the class path; the newest loader is the one {@link #getInstance()} returns. */
    public FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new ModContainer(new ModMetadata(JsonParser.parseReader(reader).getAsJsonObject()), rootOf(url)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = this;
    }

    /** The folder or jar (as a file system) the {@code fabric.mod.json} at {@code url} lies in. */
    private static Path rootOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (!"jar".equals(uri.getScheme())) return Path.of(uri).getParent();
            try {
                return FileSystems.getFileSystem(uri).getPath("/");
            } catch (FileSystemNotFoundException e) {
                return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /** New instances of the classes every mod lists under {@code entrypoints.<key>}. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : mods) {
            for (String className : mod.getMetadata().getEntrypoints(key)) {
                try {
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className, e);
                }
            }
        }
        return entrypoints;
    }
}
