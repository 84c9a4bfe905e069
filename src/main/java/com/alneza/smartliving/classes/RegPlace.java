/*
 * Pairs a place name with an untyped reference object.
 */
package com.alneza.smartliving.classes;

public class RegPlace {
    public RegPlace(String name) {
    this.name = name;
    }

    public String name;
    public Object ref;
}
