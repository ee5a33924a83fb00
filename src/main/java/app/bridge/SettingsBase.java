/*
 * Declares an empty abstract class; no class in this tree extends it.
 */
package app.bridge;

public abstract class SettingsBase {}
