package net.minecraft.client;

/** Stand-in for the host game's CameraType, written from the mod's calls; not the real class. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
