package com.calroto.error;

import d.a.a.b.h;
import d.a.a.b.k;
import d.a.a.b.m;
import d.a.a.b.n;
import d.a.a.g;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an error
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Error implements d.a.a.c_2<Error, Error.ErrorFields>, Serializable, Cloneable, Comparable {
    // Field ids 1, 2, 3 and type bytes 8, 11, 13 must match ErrorFields and the checks in
    // ErrorStandardScheme.a, or a field that was written will be skipped when read back.
    private static final m STRUCT_DESC = new m("Error");
    private static final d.a.a.b.d_2 CODE_FIELD_DESC = new d.a.a.b.d_2("code", (byte) 8, (short) 1);
    private static final d.a.a.b.d_2 MESSAGE_FIELD_DESC = new d.a.a.b.d_2("message", (byte) 11, (short) 2);
    private static final d.a.a.b.d_2 DETAILS_FIELD_DESC = new d.a.a.b.d_2("details", (byte) 13, (short) 3);
    // Filled once in the static block below. a() and b() find a scheme only for the two classes
    // registered there.
    private static final Map<Class<? extends d.a.a.c.a_2>, d.a.a.c.b_2> SCHEME_FACTORIES = new HashMap<>();

    // Validation hook; there is nothing to check
    public static void validate() {
    }

    /**
     * Error code
     */
    public ErrorCode code;

    /**
     * The error message
     */
    public String message;

    /**
     * A map containing details about the error.
     */
    public Map<String, String> details;

    /**
     * The set of fields this struct contains, along with a lookup of them by name.
     */
    public enum ErrorFields {
        CODE((short) 1, "code"),
        MESSAGE((short) 2, "message"),
        DETAILS((short) 3, "details");

        /**
         * Filled from getName2 in the static block. A repeated name would keep only the last
         * constant.
         */
        private static final Map<String, ErrorFields> BY_NAME = new HashMap<>();

        static {
            for (ErrorFields field : EnumSet.allOf(ErrorFields.class)) {
                BY_NAME.put(field.getName2(), field);
            }
        }

        private final short id;
        private final String name;

        ErrorFields(short id, String name) {
            this.id = id;
            this.name = name;
        }

        public final String getName2() {
            return name;
        }
    }

    // Unmodifiable, and registered with b_2.a once when the class loads.
    public static final Map<ErrorFields, d.a.a.a.b_2> METADATA;

    static {
        SCHEME_FACTORIES.put(d.a.a.c.c_2.class, new ErrorStandardSchemeFactory());
        SCHEME_FACTORIES.put(d.a.a.c.d_2.class, new ErrorTupleSchemeFactory());

        Map<ErrorFields, d.a.a.a.b_2> tmpMap = new EnumMap<>(ErrorFields.class);
        tmpMap.put(ErrorFields.CODE, new d.a.a.a.b_2("code", (byte) 2,
                new d.a.a.a.a_2((byte) 16, ErrorCode.class)));
        tmpMap.put(ErrorFields.MESSAGE, new d.a.a.a.b_2("message", (byte) 2,
                new d.a.a.a.c_2((byte) 11)));
        tmpMap.put(ErrorFields.DETAILS, new d.a.a.a.b_2("details", (byte) 2,
                new d.a.a.a.e_2((byte) 13,
                        new d.a.a.a.c_2((byte) 11),
                        new d.a.a.a.c_2((byte) 11))));
        METADATA = Collections.unmodifiableMap(tmpMap);
        d.a.a.a.b_2.a(Error.class, METADATA);
    }

    private ErrorFields[] fieldOrder = {ErrorFields.CODE, ErrorFields.MESSAGE, ErrorFields.DETAILS};

    public Error() {
    }

    @Override
    public final void a(h iprot) throws g {
        // Picks the scheme by the key from iprot.C(). The tuple form has no field ids, so both
        // ends must use the same scheme.
        SCHEME_FACTORIES.get(iprot.C()).a().a(iprot, this);
    }

    /**
     * Returns true if field code is set (has been assigned a value) and false otherwise
     */
    public final boolean isSetCode() {
        return this.code != null;
    }

    // A field matches when it is unset on both sides, or set on both and equal. Set against unset
    // never matches.
    public final boolean deepEquals(Error that) {
        if (that == null) {
            return false;
        }

        boolean this_present_code = this.isSetCode();
        boolean that_present_code = that.isSetCode();
        if (this_present_code || that_present_code) {
            if (!(this_present_code && that_present_code)) {
                return false;
            }
            if (!this.code.equals(that.code)) {
                return false;
            }
        }
        boolean this_present_message = this.isSetMessage();
        boolean that_present_message = that.isSetMessage();
        if (this_present_message || that_present_message) {
            if (!(this_present_message && that_present_message)) {
                return false;
            }
            if (!this.message.equals(that.message)) {
                return false;
            }
        }
        boolean this_present_details = this.isSetDetails();
        boolean that_present_details = that.isSetDetails();
        if (this_present_details || that_present_details) {
            if (!(this_present_details && that_present_details)) {
                return false;
            }
            if (!this.details.equals(that.details)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void b(h oprot) throws g {
        SCHEME_FACTORIES.get(oprot.C()).a().b(oprot, this);
    }

    /**
     * Returns true if field message is set (has been assigned a value) and false otherwise
     */
    public final boolean isSetMessage() {
        return this.message != null;
    }

    /**
     * Returns true if field details is set (has been assigned a value) and false otherwise
     */
    public final boolean isSetDetails() {
        return this.details != null;
    }

    // Compares field by field in id order. For each field an unset value sorts before a set one,
    // then the values compare. Objects of different classes order by class name, and a non-Error
    // argument throws ClassCastException.
    @Override
    public int compareTo(Object other) {
        Error typedOther = (Error) other;

        int compare;

        if (!getClass().equals(typedOther.getClass())) {
            return getClass().getName().compareTo(typedOther.getClass().getName());
        }

        if ((compare = Boolean.valueOf(isSetCode()).compareTo(typedOther.isSetCode())) != 0) {
            return compare;
        }
        if (isSetCode()) {
            if ((compare = d.a.a.d_2.a(this.code, typedOther.code)) != 0) {
                return compare;
            }
        }

        if ((compare = Boolean.valueOf(isSetMessage()).compareTo(typedOther.isSetMessage())) != 0) {
            return compare;
        }
        if (isSetMessage()) {
            if ((compare = d.a.a.d_2.a(this.message, typedOther.message)) != 0) {
                return compare;
            }
        }

        if ((compare = Boolean.valueOf(isSetDetails()).compareTo(typedOther.isSetDetails())) != 0) {
            return compare;
        }
        if (isSetDetails()) {
            if ((compare = d.a.a.d_2.a(this.details, typedOther.details)) != 0) {
                return compare;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Error && deepEquals((Error) that);
    }

    @Override
    public int hashCode() {
        // The same constant for every instance, so equal objects always share a hash code.
        return 0;
    }

    @Override
    public String toString() {
        // Prints only the set fields, joined by ", ". An Error with nothing set prints "Error()".
        StringBuilder sb = new StringBuilder("Error(");
        boolean first = true;
        if (isSetCode()) {
            sb.append("code:");
            if (this.code == null) {
                sb.append("null");
            } else {
                sb.append(this.code);
            }
            first = false;
        }
        if (isSetMessage()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("message:");
            if (this.message == null) {
                sb.append("null");
            } else {
                sb.append(this.message);
            }
            first = false;
        }
        if (isSetDetails()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("details:");
            if (this.details == null) {
                sb.append("null");
            } else {
                sb.append(this.details);
            }
        }
        return sb.append(")").toString();
    }

    private static final class ErrorStandardSchemeFactory implements d.a.a.c.b_2 {
        /**
         * @return std scheme implementation for this class
         */
        @Override
        public final d.a.a.c.a_2 a() {
            return new ErrorStandardScheme();
        }
    }

    /**
     * Standard scheme implementation for this class
     */
    private static final class ErrorStandardScheme extends d.a.a.c.c_2 {
        @Override
        public final void a(h iprot, d.a.a.c_2 struct) throws g {
            Error other = (Error) struct;
            // Reads fields until one arrives whose b is 0. Fields may come in any order, and a
            // later duplicate overwrites an earlier one.
            iprot.h();

            while (true) {
                d.a.a.b.d_2 field = iprot.j();
                if (field.b == 0) {
                    iprot.i();

                    Error.validate();
                    return;
                }
                // Unknown ids, and known ids whose b differs from the declared type byte, go to
                // k.a and leave the field unchanged.
                switch (field.c) {
                    case 1:
                        if (field.b == 8) {
                            // A value outside 1 to 4 makes findByValue return null, so the code
                            // reads back as unset.
                            other.code = ErrorCode.findByValue(iprot.u());
                        } else {
                            k.a(iprot, field.b);
                        }
                        break;
                    case 2:
                        if (field.b == 11) {
                            other.message = iprot.x();
                        } else {
                            k.a(iprot, field.b);
                        }
                        break;
                    case 3:
                        if (field.b == 13) {
                            d.a.a.b.g map0 = iprot.l();
                            // Asks for twice the entry count. For 5 entries that is 10, which
                            // HashMap rounds up to 16, enough for 12 entries at the default load
                            // factor without a resize.
                            other.details = new HashMap<>(2 * map0.c);

                            for (int i1 = 0; i1 < map0.c; ++i1) {
                                String key2 = iprot.x();
                                String val3 = iprot.x();
                                // A repeated key keeps the last value read.
                                other.details.put(key2, val3);
                            }

                            iprot.m();
                        } else {
                            k.a(iprot, field.b);
                        }
                        break;
                    default:
                        k.a(iprot, field.b);
                }

                iprot.k();
            }
        }

        @Override
        public final void b(h oprot, d.a.a.c_2 struct)
                throws g {
            Error other = (Error) struct;
            // Fields are written only when set, in id order 1, 2, 3. An unset field is left out
            // rather than written as null.
            Error.validate();
            // the struct descriptor is read but not handed to the protocol
            m structDesc = STRUCT_DESC;
            oprot.a();
            if (other.code != null && other.isSetCode()) {
                oprot.a(CODE_FIELD_DESC);
                oprot.a(other.code.getValue());
                oprot.c();
            }
            if (other.message != null && other.isSetMessage()) {
                oprot.a(MESSAGE_FIELD_DESC);
                oprot.a(other.message);
                oprot.c();
            }
            if (other.details != null && other.isSetDetails()) {
                oprot.a(DETAILS_FIELD_DESC);
                // The count written here must equal the number of pairs that follow, each written
                // as key then value.
                oprot.a(new d.a.a.b.g((byte) 11, (byte) 11, other.details.size()));
                for (Map.Entry<String, String> entry0 : other.details.entrySet()) {
                    oprot.a(entry0.getKey());
                    oprot.a(entry0.getValue());
                }
                oprot.e();
                oprot.c();
            }

            oprot.d();
            oprot.b();
        }
    }

    private static final class ErrorTupleSchemeFactory implements d.a.a.c.b_2 {
        /**
         * @return tuple scheme implementation for this class
         */
        @Override
        public final d.a.a.c.a_2 a() {
            return new ErrorTupleScheme();
        }
    }

    /**
     * Tuple scheme implementation for this class
     */
    private static final class ErrorTupleScheme extends d.a.a.c.d_2 {
        @Override
        public final void a(h prot, d.a.a.c_2 struct) throws g {
            Error other = (Error) struct;
            n temp = (n) prot;
            // Reads 3 presence bits: bit 0 for code, bit 1 for message, bit 2 for details. The
            // values follow in that order with no ids or type bytes.
            BitSet bitfield = temp.b(3);

            if (bitfield.get(0)) {
                other.code = ErrorCode.findByValue(temp.u());
            }

            if (bitfield.get(1)) {
                other.message = temp.x();
            }

            if (bitfield.get(2)) {
                // The entry count comes straight from the stream, and the key and value type bytes
                // are fixed at 11.
                d.a.a.b.g map0 = new d.a.a.b.g((byte) 11, (byte) 11, temp.u());
                other.details = new HashMap<>(2 * map0.c);

                for (int i1 = 0; i1 < map0.c; ++i1) {
                    String key2 = temp.x();
                    String val3 = temp.x();
                    other.details.put(key2, val3);
                }
            }

        }

        @Override
        public final void b(h prot, d.a.a.c_2 struct) throws g {
            Error other = (Error) struct;
            n output = (n) prot;
            BitSet optionals = new BitSet();

            // Bit positions and the order of the values written below must match
            // ErrorTupleScheme.a exactly, since the tuple form carries no field ids.
            if (other.isSetCode()) {
                optionals.set(0);
            }

            if (other.isSetMessage()) {
                optionals.set(1);
            }

            if (other.isSetDetails()) {
                optionals.set(2);
            }

            output.a(optionals, 3);

            if (other.isSetCode()) {
                output.a(other.code.getValue());
            }

            if (other.isSetMessage()) {
                output.a(other.message);
            }

            if (other.isSetDetails()) {
                // Count first, then each pair as key and value, matching the read loop.
                output.a(other.details.size());
                for (Map.Entry<String, String> entry0 : other.details.entrySet()) {
                    output.a(entry0.getKey());
                    output.a(entry0.getValue());
                }
            }
        }
    }
}
