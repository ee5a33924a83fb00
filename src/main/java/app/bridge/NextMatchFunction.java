/*
 * Provides a serializable function object whose invoke method casts its argument to MatchResult and
 * returns that result's next() value. Equality and hashing are built on getOwner, which picks
 * the package or the class reference of MatchResult by ownerIsPackage. toString fills the transient cachedSelf with this on first use. The
 * static block builds one instance when the class loads.
 */
package app.bridge;

import java.io.Serializable;

public final class NextMatchFunction implements kotlin.jvm.functions.Function1, Serializable {
    public static final int DEFAULT_TAG = 0;

    public transient NextMatchFunction cachedSelf;
    public final boolean ownerIsPackage;
    public final int tag;

    static {
        new NextMatchFunction();
    }

    public NextMatchFunction() {
        this.ownerIsPackage = false;
        this.tag = 0;
    }

    /**
     * The only constructor sets ownerIsPackage to false, so as shown this always returns the class
     * reference.
     */
    public final kotlin.reflect.KDeclarationContainer getOwner() {
        if (this.ownerIsPackage) {
            return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(MatchResult.class);
        }
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(MatchResult.class);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof NextMatchFunction) {
            // Two instances are equal only when their tags match and their getOwner results are
            // equal.
            return this.tag == ((NextMatchFunction) other).tag

                    && this.getOwner().equals(((NextMatchFunction) other).getOwner());
        }

        if (other instanceof NextMatchFunction) {
            NextMatchFunction self = this.cachedSelf;
            if (self == null) {
                this.cachedSelf = this;
                self = this;
            }
            return other.equals(self);
        }

        return false;
    }

    public int hashCode() {
        this.getOwner();
        return (-542707195) + (this.getOwner().hashCode() * 31 + 3377907) * 31;
    }

    public String toString() {
        NextMatchFunction self = this.cachedSelf;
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
