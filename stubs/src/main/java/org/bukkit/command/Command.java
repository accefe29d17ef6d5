/*
 * Stand-in for the Bukkit API, which no registry here serves: only the members that SQLiteConnectMC
 * and the console host call.
 */
package org.bukkit.command;

public class Command {
}
