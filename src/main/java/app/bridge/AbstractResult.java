/*
 * Declares an empty abstract class that adds one level under AbstractCommand.
 */
package app.bridge;

public abstract class AbstractResult extends AbstractCommand {}
