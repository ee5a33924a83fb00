/*
 * Declares an empty abstract class (it was one level under F.b_2, a helper class with no
 * counterpart in this tree).
 */
package app.bridge;

public abstract class SettingsBase {}
