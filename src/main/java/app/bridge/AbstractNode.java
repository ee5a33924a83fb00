/*
 * Declares an empty abstract class that adds one level under AbstractTerm.
 */
package app.bridge;

public abstract class AbstractNode extends AbstractTerm {}
