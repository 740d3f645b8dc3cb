package net.minecraft.commands;

/** Stand-in for the host game's CommandSourceStack (who runs a command: here the server); not the real class. */
public class CommandSourceStack {
}
