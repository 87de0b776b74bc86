/*
 * Holds the signed-in user's name and contact details, and can drop the remembered sign-in.
 */
package se.pelrabex.extensions.auth;

/**
 * The signed-in user.
 */
public interface UserIdentity {

    String getFirstName();

    String getLastName();

    String getEmail();

    String getPhone();

    /** Forgets the remembered sign-in, so the next start asks again. */
    void forgetMe();
}
