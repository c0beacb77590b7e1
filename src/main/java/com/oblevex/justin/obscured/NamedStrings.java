/*
 * Immutable value pairing a name with a list of strings, with AutoValue generating the
 * implementation and its equality methods.
 */
package com.oblevex.justin.obscured;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class NamedStrings {
    public static NamedStrings of(String name, List<String> values){
        return new AutoValue_NamedStrings(name,values);
    }


    public abstract List<String> values();

    public abstract String name();

}
