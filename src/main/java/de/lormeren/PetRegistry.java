package de.lormeren;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The pets by id, in registration order, and one model per pet built on first use. */
final class PetRegistry {
    static final Logger LOGGER = LoggerFactory.getLogger("lormeren");

    private static final Map<String, PetDefinition> pets = new LinkedHashMap<>();
    private static final Map<String, CreatureModel> models = new HashMap<>();

    private PetRegistry() {}

    /** Adds the pet; false when its id is taken, and the first pet keeps the id. */
    static boolean register(PetDefinition pet) {
        return pets.putIfAbsent(pet.id(), pet) == null;
    }

    /** The pet with this id, or null for an unknown or null id. */
    static PetDefinition getPet(String id) {
        return pets.get(id);
    }

    static boolean isRegistered(String id) {
        return pets.containsKey(id);
    }

    /** Every pet in registration order. */
    static List<PetDefinition> getAll() {
        return List.copyOf(pets.values());
    }

    /** Empties the registry and the models before a reload. */
    static void clear() {
        pets.clear();
        models.clear();
    }

    /** The pet's model, built once per pet id. */
    static CreatureModel getModel(PetDefinition pet) {
        return models.computeIfAbsent(pet.id(), id -> new CreatureModel(pet.buildModel(), pet));
    }

    /**
     * Whether the id is bound to no owner, so wearing the pet needs a grant: true for every pet but
     * those from personal addons, which belong to the one account they were made for.
     */
    static boolean isBlankId(String id) {
        return !PetAddons.isLoaded(id);
    }
}
