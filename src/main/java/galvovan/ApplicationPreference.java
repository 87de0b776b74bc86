/*
 * Each constant's name plus ".editable" is the profile key that
 * ApplicationProfileManager.getEditability reads.
 */
package galvovan;

/**
 * The preferences of the application profile that an administrator may lock. A locked one is
 * not editable: the profile's value holds and the user's choice is not stored.
 */
public enum ApplicationPreference {
    ApplicationLanguage
}
