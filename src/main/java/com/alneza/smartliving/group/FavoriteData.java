/*
 * Declares an empty public class with no fields or methods.
 */
package com.alneza.smartliving.group;

public class FavoriteData {

}
