/*
 * Declares an empty abstract class that adds one level under F.b_2.
 */
package app.bridge;

public abstract class SettingsBase extends F.b_2 {}
