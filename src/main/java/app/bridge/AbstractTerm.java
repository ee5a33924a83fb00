/*
 * Declares an empty abstract class that adds one level under AbstractLiteral.
 */
package app.bridge;

public abstract class AbstractTerm extends AbstractLiteral {}
