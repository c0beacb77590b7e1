/*
 * Bundles what lazy resolution of one class needs: global components, a type-parameter resolver
 * and a holder for default type qualifiers, plus a TypeEnhancementResolver built from this
 * context. Module and settings are fetched from components on every call rather than copied.
 */
package com.oblevex.justin.obscured;

public final class LazyClassContext {
    public final GlobalContext components;
    /**
     * Both this and defaultTypeQualifiers point to the same holder; the raw-typed one forces
     * getDefaultTypeQualifiers to cast.
     */
    public final ValueHolder<DefaultTypeQualifiers> delegateForDefaultTypeQualifiers;
    public final ValueHolder defaultTypeQualifiers;
    public final TypeParameterResolver typeParameterResolver;
    public final TypeEnhancementResolver lazyResolver;

    public LazyClassContext(GlobalContext components,TypeParameterResolver typeParameterResolver,
                            ValueHolder<DefaultTypeQualifiers> delegateForDefaultTypeQualifiers) {
        Preconditions.checkNotNull(components, "components");
        Preconditions.checkNotNull(typeParameterResolver, "typeParameterResolver");
        Preconditions.checkNotNull(delegateForDefaultTypeQualifiers, "delegateForDefaultTypeQualifiers");
        this.components = components;
        this.typeParameterResolver = typeParameterResolver;
        this.delegateForDefaultTypeQualifiers = delegateForDefaultTypeQualifiers;
        this.defaultTypeQualifiers = delegateForDefaultTypeQualifiers;
        // Assigned last: the resolver receives this, and by then every other field is already set.
        this.lazyResolver = new TypeEnhancementResolver(this, this.typeParameterResolver);
    }

    public final GlobalContext getComponents() {
        return this.components;
    }

    public final DefaultTypeQualifiers getDefaultTypeQualifiers() {
        // Reads through the holder on each call, so this context keeps no copy of the qualifiers.
        return (DefaultTypeQualifiers) this.defaultTypeQualifiers.getValue();
    }

    public final ValueHolder<DefaultTypeQualifiers> getDelegateForDefaultTypeQualifiers() {
        return this.delegateForDefaultTypeQualifiers;
    }

    public final ModuleDescriptor getModule() {
        return this.components.getModule();
    }

    public final LanguageSettings getSettings() {
        return this.components.getSettings();
    }

    public final TypeParameterResolver getTypeParameterResolver() {
        return this.typeParameterResolver;
    }

    public final TypeEnhancementResolver getLazyResolver() {
        return this.lazyResolver;
    }
}
