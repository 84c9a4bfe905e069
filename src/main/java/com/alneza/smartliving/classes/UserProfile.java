/*
 * Holds a user's display name and photo URL as public fields.
 */
package com.alneza.smartliving.classes;

public class UserProfile {
    public String name;
    public String photoUrl;
}
