package com.oblevex.justin.obscured;

import java.util.Set;

/**
 * Type checks and casts for Kotlin function arities and mutable sets. A failed check builds a "X
 * cannot be cast to Y" ClassCastException and throws it after passing it through
 * Intrinsics.sanitizeStackTrace with this class's name. Methods that always throw are declared to
 * return an exception, so callers can write "throw throwCCE(...)" and the compiler treats that
 * path as ending.
 */
public class TypeIntrinsics {

    public static Object asFunction(Object obj, int arity) {
        // Null passes through unchecked. For a non-null value, asFunction(obj, 2) returns obj only
        // if it is a KotlinFunction whose arity resolves to 2; otherwise the message names
        // kotlin.jvm.functions.Function2.
        if (obj != null && !isFunctionOfArity(obj, arity)) {
            throwCastException(obj, "kotlin.jvm.functions.Function" + arity);
        }
        return obj;
    }

    public static Set asMutableSet(Object instance) {
        // Rejects values that carry the collection marker but not the mutable-set marker; anything
        // else, including null, goes on to the plain cast.
        if (instance instanceof MappedCollectionMarker && !(instance instanceof MutableSetMarker)) {
            throwCastException(instance, "kotlin.collections.MutableSet");
        }
        return castToSet(instance);
    }

    public static Set castToSet(Object obj) {
        try {
            return (Set)obj;
        }
        catch (ClassCastException e) {
            // throwCCE always throws, so the outer throw is never reached but satisfies the
            // compiler.
            throw throwCCE(e);
        }
    }

    public static int getFunctionArity(Object obj) {
        // FunctionWithArity is checked first, so its getArity result wins over any of the
        // fixed-arity interfaces below that the object also implements.
        if (obj instanceof FunctionWithArity) {
            return ((FunctionWithArity)obj).getArity();
        }
        if (obj instanceof Function0) {
            return 0;
        }
        if (obj instanceof ContextTransform) {
            return 1;
        }
        if (obj instanceof ContextFold) {
            return 2;
        }
        if (obj instanceof Function3) {
            return 3;
        }
        if (obj instanceof Function4) {
            return 4;
        }
        if (obj instanceof Function5) {
            return 5;
        }
        if (obj instanceof Function6) {
            return 6;
        }
        if (obj instanceof Function7) {
            return 7;
        }
        if (obj instanceof Function8) {
            return 8;
        }
        if (obj instanceof NineParamFunction) {
            return 9;
        }
        if (obj instanceof Function10) {
            return 10;
        }
        if (obj instanceof Function11) {
            return 11;
        }
        if (obj instanceof Function12) {
            return 12;
        }
        if (obj instanceof Function13) {
            return 13;
        }
        if (obj instanceof Function14) {
            return 14;
        }
        if (obj instanceof Function15) {
            return 15;
        }
        if (obj instanceof Function16) {
            return 16;
        }
        if (obj instanceof Function17) {
            return 17;
        }
        if (obj instanceof Function18) {
            return 18;
        }
        if (obj instanceof Function19) {
            return 19;
        }
        if (obj instanceof Function20) {
            return 20;
        }
        if (obj instanceof Function21) {
            return 21;
        }
        if (obj instanceof Function22) {
            return 22;
        }
        // -1 means no known function interface matched, so isFunctionOfArity is false for every
        // non-negative arity.
        return -1;
    }

    public static boolean isFunctionOfArity(Object obj, int arity) {
        // An object must be a KotlinFunction as well as have the matching arity; an arity match
        // alone is not enough.
        return ((obj instanceof KotlinFunction) && getFunctionArity(obj) == arity);
    }

    public static <T extends Throwable> T sanitizeStackTrace(T throwable) {
        return Intrinsics.sanitizeStackTrace(throwable, TypeIntrinsics.class.getName());
    }

    public static ClassCastException throwCCE(ClassCastException exception) {
        throw sanitizeStackTrace(exception);
    }

    public static void throwCCE(String className) {
        throw throwCCE(new ClassCastException(className));
    }

    public static void throwCastException(Object value, String className) {
        StringBuilder message = new StringBuilder();
        String valueClassName;
        // A null value is named "null" in the message instead of calling getClass on it.
        if (value == null) {
            valueClassName = "null";
        }
        else {
            valueClassName = value.getClass().getName();
        }
        message.append(valueClassName);
        message.append(" cannot be cast to ");
        message.append(className);
        throwCCE(message.toString());
    }
}
