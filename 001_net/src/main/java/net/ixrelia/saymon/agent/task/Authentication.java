package net.ixrelia.saymon.agent.task;

import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Credentials of a sensor request. The identity is split into user and domain ("DOMAIN\name" or
 * "name@domain") only for NTLM, the one scheme that takes a domain; the other schemes get the
 * identity whole (a BASIC login may be an e-mail address, a BEARER identity is the token).
 * The secret never shows in toString, nor does a BEARER (or AUTO) identity, which is a token.
 */
@Getter
@EqualsAndHashCode
public class Authentication {

    /**
     * One shared instance. All fields are final, so it never changes.
     */
    private static final Authentication EMPTY = new Authentication(Type.NONE, null, null, null);

    /**
     * Lombok equality covers all four fields, the secret included.
     */
    private final Type type;
    /**
     * There is no plain getter; callers read the identity through getUsername and getDomain.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final String identity;
    private final String secret;
    private final String workstation;

    public Authentication(Type type, String identity, String secret, String workstation) {
        this.type = type;
        this.identity = identity;
        this.secret = secret;
        this.workstation = workstation;
    }

    /**
     * The server sends the type as a string; case does not matter and a blank type means NONE.
     * An unknown type throws IllegalArgumentException.
     */
    public Authentication(String type, String identity, String secret, String workstation) {
        // Locale.ROOT keeps upper-casing independent of the default locale. Under a Turkish locale
        // "digest" would become "DİGEST" and match no constant.
        this(type == null || type.isBlank() ? Type.NONE : Type.valueOf(type.trim().toUpperCase(Locale.ROOT)),
                identity, secret, workstation);
    }

    public static Authentication empty() {
        return EMPTY;
    }

    /**
     * Only the type changes. The same identity is then split or kept whole according to the new
     * type.
     */
    public static Authentication copy(Authentication auth, Type type) {
        return new Authentication(type, auth.identity, auth.secret, auth.workstation);
    }

    public boolean requireAuthorization() {
        return type != Type.NONE;
    }

    public String getUsername() {
        return type == Type.NTLM ? Credentials.of(identity).username() : identity;
    }

    public String getDomain() {
        return type == Type.NTLM ? Credentials.of(identity).domain() : null;
    }

    @Override
    public String toString() {
        return "Authentication(type=" + type
                + ", identity=" + (type == Type.BEARER || type == Type.AUTO ? "<hidden>" : identity)
                + ", workstation=" + workstation + ")";
    }

    public enum Type {
        NONE,
        BASIC,
        BEARER,
        DIGEST,
        NTLM,
        AUTO,
        SSH_KEYS
    }

    /**
     * User and domain of an identity: "DOMAIN\name" and "name@domain" are split, anything else
     * is a user without domain (null).
     */
    public record Credentials(String username, String domain) {

        public static Credentials of(String identity) {
            if (identity == null) {
                return new Credentials(null, null);
            }
            int slash = identity.indexOf('\\');
            if (slash >= 0) {
                return new Credentials(identity.substring(slash + 1), identity.substring(0, slash));
            }
            // The last '@' splits the identity, so "a@b@corp" gives user "a@b" and domain "corp".
            int at = identity.lastIndexOf('@');
            if (at >= 0) {
                return new Credentials(identity.substring(0, at), identity.substring(at + 1));
            }
            return new Credentials(identity, null);
        }
    }
}
