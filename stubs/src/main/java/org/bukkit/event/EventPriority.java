// Stand-in for Bukkit's EventPriority, as MokoClaim uses it.
package org.bukkit.event;

public enum EventPriority {
	HIGHEST
}
