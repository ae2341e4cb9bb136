package com.calroto.sdk.identity;

/**
 * The global superclass for Identity.
 */
public abstract class Identity {

    /**
     * Equality and hashing depend on both fields.
     */
    protected IdentityType type;
    protected String id;

    /**
     * Instantiate a typed Identity with an ID
     *
     * @param type Identity type
     * @param id Identity ID
     */
    protected Identity(IdentityType type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Get the ID of this Identity
     *
     * @return ID
     */
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Any Identity subclass with the same type and id counts as equal, because the check is
        // instanceof, not getClass. Two null ids are equal.
        if (this == o) return true;
        if (!(o instanceof Identity)) return false;

        Identity identity = (Identity) o;

        if (type != identity.type) return false;
        if (id != null ? !id.equals(identity.id) : identity.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // type must not be null here, or this throws NullPointerException. A null id contributes
        // 0.
        int result = type.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    /**
     * Type of Identity
     */
    public enum IdentityType {
        BLOCK(0);

        /**
         * The int argument is not stored; constants are compared by identity only.
         */
        IdentityType(int value) {
        }
    }
}
