package net.minecraft.client.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Stand-in for the host game's IntegratedServer, written from the mod's calls; not the real class.
 * Runs what it is handed at once; its commands are recorded and logged, not carried out.
 */
public class IntegratedServer {
    private final Commands commands = new Commands();

    public void execute(Runnable task) {
        task.run();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack();
    }
}
