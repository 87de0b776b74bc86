/*
 * Gives the signed-in user's identity and avatar, through two separate getters.
 */
package se.pelrabex.extensions.auth;

/**
 * The sign-in service: who is signed in, and their picture.
 */
public interface AuthService {

    UserIdentity getUserIdentity();

    UserAvatar getUserAvatar();
}
