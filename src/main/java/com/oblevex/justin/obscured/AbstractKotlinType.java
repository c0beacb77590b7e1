/*
 * Defines the shared base for type objects. Subclasses supply attributes, constructor, arguments,
 * nullability, member scope, refinement and built-ins, while equality and hashing here are final.
 * Equality compares nullability, constructor, argument list and attributes; the hash is computed
 * from member scope, arguments and nullability, then cached in hashCache.
 */
package com.oblevex.justin.obscured;

import java.util.List;

public abstract class AbstractKotlinType implements TypeAnnotated, TypeRefinable {
    // Cached hash; zero means it has not been computed yet.
    public int hashCache;

    public AbstractKotlinType(){
    }

    public abstract TypeAttributes getAttributes();

    public abstract TypeConstructor getConstructor();

    public abstract List<TypeArgument> getArguments();

    public abstract boolean isMarkedNullable();

    /**
     * Annotations are not stored here; each call derives them from the current constructor through
     * AnnotationsUtils.
     */
    @Override
    public AnnotationsBag getAnnotations(){
        return AnnotationsUtils.annotationsOf(getConstructor());
    }

    public abstract MemberScope getMemberScope();

    public abstract AbstractKotlinType refine(TypeRefinementContext refinementContext);

    public abstract BuiltInsProvider getBuiltIns();

    @Override
    public final boolean equals(Object other){
        boolean bool=true;
        if(this==other){
            return true;
        }
        if(!(other instanceof AbstractKotlinType)){
            return false;
        }
        // A single mismatch makes the types unequal, and the attribute comparison runs only after
        // nullability, constructor and arguments all match.
        if(isMarkedNullable() != ((AbstractKotlinType) other).isMarkedNullable() ||
                !getConstructor().equals(((AbstractKotlinType) other).getConstructor()) ||
                !getArguments().equals(((AbstractKotlinType) other).getArguments()) ||
                !TypeEqualityChecker.INSTANCE.equalTypes(getAttributes(),((AbstractKotlinType) other).getAttributes())){
            bool=false;
        }
        return bool;
    }

    /**
     * Local types fall back to identity hashing. Otherwise, with a member-scope hash of 2, an
     * argument hash of 5 and a nullable type, the result is (31*2+5)*31+1 = 2078.
     */
    public final int computeHashCode(){
        if(LocalClassChecker.isLocal(this)){
            return super.hashCode();
        }
        return (((31 * getMemberScope().hashCode()+getArguments().hashCode())*31) +
                (isMarkedNullable() ? 1:0));
    }

    @Override
    public final int hashCode(){
        int hashCode=0;
        // A computed hash of zero leaves the cache looking empty, so such a type recomputes on
        // every call.
        if((hashCode=hashCache)==0){
            hashCode=computeHashCode();
            hashCache=hashCode;
        }
        return hashCode;
    }

    public AbstractKotlinType( DefaultConstructorMarker defaultConstructorMarker){
        this();
    }
}
