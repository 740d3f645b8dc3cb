package net.fabricmc.loader.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric loader's ModMetadata, not the real class: read from a {@code fabric.mod.json}. */
public class ModMetadata {
    private final JsonObject json;

    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public Version getVersion() {
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        return () -> version;
    }

    public boolean containsCustomValue(String key) {
        return json.has("custom") && json.getAsJsonObject("custom").has(key);
    }

    /** The value under {@code custom.<key>}, or null. */
    public JsonElement getCustomValue(String key) {
        return containsCustomValue(key) ? json.getAsJsonObject("custom").get(key) : null;
    }

    /** The class names listed under {@code entrypoints.<key>} (strings or objects with a "value"). */
    public List<String> getEntrypoints(String key) {
        List<String> names = new ArrayList<>();
        if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has(key)) {
            for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }
}
