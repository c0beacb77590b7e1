package com.oblevex.justin.obscured;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.modelmapper.spi.NameableType;
import org.modelmapper.spi.PropertyInfo;
import org.modelmapper.spi.PropertyNameInfo;
import org.modelmapper.spi.Tokens;

/**
 * An implementation of {@code PropertyNameInfo}.
 *
 */
public class PropertyNameInfoImpl implements PropertyNameInfo {
    /** object type we want to get information for */
    public final Class<?> type;

    // configuration providing the name transformer and tokenizers
    public final MappingConfiguration configuration;

    /**
     * Source stacks move in step: every push and pop touches sourceNameTokens and sourceProperties
     * together, plus propertyTokens once it exists.
     */
    public final ArrayStack<Tokens> sourceNameTokens = new ArrayStack<Tokens>();

    public final ArrayStack<Tokens> destinationNameTokens = new ArrayStack<Tokens>();

    public final ArrayStack<PropertyInfo> sourceProperties = new ArrayStack<PropertyInfo>();

    public final ArrayStack<PropertyInfo> destinationProperties = new ArrayStack<PropertyInfo>();

    /**
     * Built on the first call to a() and reused after that.
     */
    public Tokens classNameTokens;

    /**
     * Null until d() first runs. While it is null, addTypeTokens does nothing, so type tokens are
     * built only once they are asked for.
     */
    public ArrayStack<Tokens> propertyTokens;

    /** Type tokens cached per property. */
    public final Map<PropertyInfo, Tokens> propertyTokenCache = new HashMap<>();

    /** Name tokens cached per property name. */
    public final Map<String, Tokens> nameTokenCache = new HashMap<>();

    /**
     * Creates a PropertyNameInfo instance for given `type` and `configuration`
     *
     * @param type object type we want to get information for
     * @param configuration configuration customizing PropertyNameInfo creation
     */
    public PropertyNameInfoImpl(Class<?> type, MappingConfiguration configuration) {
        this.type = type;
        this.configuration = configuration;
    }

    @Override
    public Tokens a() {
        // Computed once; type is final, so later calls reuse the same tokens.
        if (classNameTokens == null) {
            String transformedName =
                    configuration.getSourceNameTransformer().a(type.getSimpleName(), NameableType.CLASS);
            String[] splitName = configuration.getSourceNameTokenizer().a(transformedName, NameableType.CLASS);
            classNameTokens =  Tokens.a(splitName);
        }

        return classNameTokens;
    }

    /** @see PropertyNameInfo#b() */
    @Override
    public List<Tokens> b() {
        return sourceNameTokens;
    }

    /** @see PropertyNameInfo#c() */
    @Override
    public List<Tokens> c() {
        return destinationNameTokens;
    }

    @Override
    public List<Tokens> d() {
        // The first call builds type tokens for every source property already pushed. Later pushes
        // add theirs, so index i matches sourceProperties index i.
        if(propertyTokens ==null){
            // Must be assigned before the loop, because addTypeTokens returns early while this is
            // null.
            propertyTokens = new ArrayStack<Tokens>();
            for(PropertyInfo propertyInfo:sourceProperties){
                addTypeTokens(propertyInfo);
            }

        }
        return propertyTokens;
    }


    /** Resets this PropertyNameInfo instance. */
    public void reset() {
        // Destination stacks and both caches survive a reset. propertyTokens is emptied but stays
        // non-null, so later pushes keep adding type tokens.
        sourceProperties.clear();
        sourceNameTokens.clear();
        if(propertyTokens!=null){
            propertyTokens.clear();
        }
    }

    /** Returns the destination property stack. */
    public List<PropertyInfo> getDestinationProperties() {
        return destinationProperties;
    }

    /** Returns the source property stack. */
    public List<PropertyInfo> getSourceProperties() {
        return sourceProperties;
    }

    /** Removes destination PropertyInfo and Tokens from the working stack. */
    public void popDestination() {
        destinationProperties.pop();
        destinationNameTokens.pop();
    }

    /** Removes source PropertyInfo and Tokens from the working stack. */
    public void popSource() {
        sourceProperties.pop();
        sourceNameTokens.pop();
        // Popped with the other source stacks to keep it at the same depth as sourceProperties.
        if(propertyTokens !=null){
            propertyTokens.pop();
        }
    }

    /** Adds given `memberName`'s tokens and `memberInfo` to destination stack. */
    public void pushDestination(String memberName, DestinationMember memberInfo) {
        NameableType nameableType = NameableType.d(memberInfo.getMemberType());
        // Unlike source names, destination tokens are not cached and are rebuilt on every push.
        String[] nameTokens = configuration.getDestinationNameTokenizer().a(memberName, nameableType);

        destinationNameTokens.push(Tokens.a(nameTokens));
        destinationProperties.push(memberInfo);

    }

    /** Adds given `memberName`'s tokens and `memberInfo` to source stack. */
    public void pushSource(String memberName, SourceMember memberInfo) {
        NameableType nameableType = NameableType.d(memberInfo.getMemberType());

        // The cache key is the name alone, so tokens from a name's first push are reused even if a
        // later member with that name has a different member type.
        if (!nameTokenCache.containsKey(memberName)) {
            nameTokenCache.put(
                    memberName, Tokens.a(configuration.getSourceNameTokenizer().a(memberName, nameableType)));
        }

        sourceNameTokens.push(nameTokenCache.get(memberName));
        sourceProperties.push(memberInfo);
        // Runs after the push, so the new type tokens line up with this property.
        addTypeTokens(memberInfo);
    }

    /** Adds Tokens for `memberInfo` type. */
    public final void addTypeTokens(PropertyInfo memberInfo) {
        if(propertyTokens==null){
            return;
        }
        // The cache key is the PropertyInfo, so hits depend on its equals and hashCode.
        if (!propertyTokenCache.containsKey(memberInfo)) {
            String transformedName =
                    configuration.getSourceNameTransformer().a(memberInfo.getType().getSimpleName(), NameableType.CLASS);
            propertyTokenCache.put(
                    memberInfo,
                    Tokens.a(configuration.getSourceNameTokenizer().a(transformedName, NameableType.CLASS)));
        }

        propertyTokens.add(propertyTokenCache.get(memberInfo));
    }

    @Override
    public String toString() {
        return new ToStringHelper(PropertyNameInfoImpl.class)
                .add("sourceProperties", sourceProperties)
                .add("destinationProperties", destinationProperties)
                .toString();
    }
}
