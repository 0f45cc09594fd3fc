/*
 * Declares an abstract class with no fields, methods or behavior.
 */
package site.topsecret.chat;

public abstract class EmptyStubNine {
}
