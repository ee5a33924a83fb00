/*
 * Declares the empty abstract class at the top of the AbstractTerm .. NumericStringsKt chain.
 */
package app.bridge;

public abstract class AbstractLiteral {}
