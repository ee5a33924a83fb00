/*
 * Immutable description of an embedded script module: id, file name, display name and description.
 * ScriptUtils.BUILTIN_SCRIPTS builds its catalogue from these, and equals and hashCode cover all
 * four fields.
 */
package app.webview;

/**
 * Module de script embarqué : identifiant, fichier, nom et description.
 */
public final class ScriptModule {
    public final String id;
    public final String file;
    public final String name;
    public final String description;

    public ScriptModule(String id, String file, String name, String description) {
        this.id = id;
        this.file = file;
        this.name = name;
        this.description = description;
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ScriptModule)) return false;
        ScriptModule one = (ScriptModule) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(id, one.id)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(file, one.file)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(name, one.name)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(description, one.description)) return false;
        return true;
    }

    /**
     * Dereferences all four fields directly, so none may be null when hashing.
     */
    @Override public final int hashCode() {
        int h = id.hashCode();
        h = h * 31 + file.hashCode();
        h = h * 31 + name.hashCode();
        h = h * 31 + description.hashCode();
        return h;
    }

    /**
     * Labels are in French, matching the other value types of the package.
     */
    @Override public final String toString() {
        return "Module(id=" + id + ", fichier=" + file + ", nom=" + name
                + ", description=" + description + ")";
    }
}
