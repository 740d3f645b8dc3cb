package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host game's Commands, written from the mod's calls; not the real class. The game's
 * server is not rebuilt: each command is recorded in {@link #performed} and logged, not interpreted.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServer");

    public final List<String> performed = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performed.add(command);
        LOGGER.info("Command recorded (not run): {}", command);
    }
}
