/*
 * An empty abstract base class with no members and no behavior of its own.
 */
package site.topsecret.chat;

public abstract class ChatBaseOne {}
