/*
 * Provides a serializable function object whose invoke method casts its argument to MatchResult and
 * returns that result's next() value. Equality and hashing are built on createState, which picks
 * the package or the class reference of MatchResult by lazyMode. toString fills the transient cachedSelf with this on first use. The
 * static block builds one instance when the class loads.
 */
package app.bridge;

import java.io.Serializable;

public final class LazyBinding implements kotlin.jvm.functions.Function1, Serializable {
    public static final int DEFAULT_TAG = 0;

    public transient LazyBinding cachedSelf;
    public final boolean lazyMode;
    public final int tag;

    static {
        new LazyBinding();
    }

    public LazyBinding() {
        this.lazyMode = false;
        this.tag = 0;
    }

    /**
     * The only constructor sets lazyMode to false, so as shown this always returns the class
     * reference.
     */
    public final kotlin.reflect.KDeclarationContainer createState() {
        if (this.lazyMode) {
            return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(MatchResult.class);
        }
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(MatchResult.class);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof LazyBinding) {
            // Two instances are equal only when their tags match and their createState results are
            // equal.
            return this.tag == ((LazyBinding) other).tag

                    && this.createState().equals(((LazyBinding) other).createState());
        }

        if (other instanceof LazyBinding) {
            LazyBinding self = this.cachedSelf;
            if (self == null) {
                this.cachedSelf = this;
                self = this;
            }
            return other.equals(self);
        }

        return false;
    }

    public int hashCode() {
        this.createState();
        return (-542707195) + (this.createState().hashCode() * 31 + 3377907) * 31;
    }

    public String toString() {
        LazyBinding self = this.cachedSelf;
        if (self == null) {
            this.cachedSelf = this;
            self = this;
        }
        if (self != this) {
            // cachedSelf is only ever set to this, so this delegation is not reached and the fixed
            // text is returned.
            return self.toString();
        }

        return "function next (Kotlin reflection is not available)";
    }

    @Override
    public Object invoke(Object object) {
        MatchResult result = (MatchResult) object;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "p0");
        return result.next();
    }
}
