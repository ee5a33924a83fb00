/*
 * Declares an empty abstract class that adds one level under AbstractNode.
 */
package app.bridge;

public abstract class AbstractCommand extends AbstractNode {}
