// Stand-in for the Bukkit API: a chat colour prints as '§' and its code.
package org.bukkit;

public enum ChatColor
{
    /**
     * Only three of Bukkit's colours, with the same codes.
     */
    GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code)
    {
        this.code = code;
    }

    public String toString()
    {
        return "\u00a7" + code;
    }
}
