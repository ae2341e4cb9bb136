/*
 * Holds an error as three optional values, an ErrorCode, a message and a string-to-string details
 * map, and moves it to and from Thrift protocols. A field counts as set exactly when it is
 * non-null. isSet, deepEquals, compareTo, toString and both write paths decide presence that way.
 * read and write pick one of two nested schemes from the protocol's scheme class. The standard
 * scheme tags each value with a field id and type, while the tuple scheme writes a three-bit
 * presence mask and then the present values in fixed order. Static setup registers the schemes and
 * field metadata once when the class loads.
 */
package com.calroto.error;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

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
public class Error implements TBase<Error, Error.ErrorFields>, Serializable, Cloneable, Comparable<Error> {
    // Field ids 1, 2, 3 and type bytes 8, 11, 13 must match ErrorFields and the checks in
    // ErrorStandardScheme.read, or a field that was written will be skipped when read back.
    private static final TStruct STRUCT_DESC = new TStruct("Error");
    // The code travels as a 32-bit int taken from ErrorCode.getValue, not as the constant's name,
    // and readers map it back with ErrorCode.findByValue.
    private static final TField CODE_FIELD_DESC = new TField("code", TType.I32, (short) 1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short) 2);
    // Details go out as a map whose keys and values are both strings.
    private static final TField DETAILS_FIELD_DESC = new TField("details", TType.MAP, (short) 3);
    // Filled once in the static block below. read() and write() find a scheme only for the two classes
    // registered there.
    private static final Map<Class<? extends IScheme>, SchemeFactory> SCHEME_FACTORIES = new HashMap<>();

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
    public enum ErrorFields implements TFieldIdEnum {
        /**
         * These ids are what fieldForId matches, and they must equal the ids in the TField
         * descriptors above; the names become the keys of BY_NAME.
         */
        CODE((short) 1, "code"),
        MESSAGE((short) 2, "message"),
        DETAILS((short) 3, "details");

        /**
         * Filled from getFieldName in the static block. A repeated name would keep only the last
         * constant.
         */
        private static final Map<String, ErrorFields> BY_NAME = new HashMap<>();

        static {
            // Runs once when the enum class initializes, so the map is complete before any caller
            // can reach it.
            for (ErrorFields field : EnumSet.allOf(ErrorFields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }

        private final short id;
        private final String name;

        ErrorFields(short id, String name) {
            this.id = id;
            this.name = name;
        }

        public final String getFieldName() {
            return name;
        }

        public final short getThriftFieldId() {
            return id;
        }
    }

    // Unmodifiable, and registered with FieldMetaData once when the class loads.
    public static final Map<ErrorFields, FieldMetaData> METADATA;

    static {
        // Keys are the scheme classes a protocol reports from getScheme(); a protocol reporting
        // any other class finds no factory here.
        SCHEME_FACTORIES.put(StandardScheme.class, new ErrorStandardSchemeFactory());
        SCHEME_FACTORIES.put(TupleScheme.class, new ErrorTupleSchemeFactory());

        // EnumMap keeps entries in declaration order, so METADATA iterates code, message, details.
        Map<ErrorFields, FieldMetaData> tmpMap = new EnumMap<>(ErrorFields.class);
        // Each field is OPTIONAL; the code is described as an ErrorCode enum even though both
        // schemes carry it as an I32.
        tmpMap.put(ErrorFields.CODE, new FieldMetaData("code", TFieldRequirementType.OPTIONAL,
                new EnumMetaData(TType.ENUM, ErrorCode.class)));
        tmpMap.put(ErrorFields.MESSAGE, new FieldMetaData("message", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.STRING)));
        tmpMap.put(ErrorFields.DETAILS, new FieldMetaData("details", TFieldRequirementType.OPTIONAL,
                new MapMetaData(TType.MAP,
                        new FieldValueMetaData(TType.STRING),
                        new FieldValueMetaData(TType.STRING))));
        METADATA = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(Error.class, METADATA);
    }

    private ErrorFields[] fieldOrder = {ErrorFields.CODE, ErrorFields.MESSAGE, ErrorFields.DETAILS};

    // All three fields start null, so a new instance has nothing set and writes as a struct with
    // no fields.
    public Error() {
    }

    @Override
    public ErrorFields fieldForId(int fieldId) {
        for (ErrorFields field : ErrorFields.values()) {
            if (field.id == fieldId) return field;
        }
        return null;
    }

    @Override
    public boolean isSet(ErrorFields field) {
        // Presence is just non-null, so assigning null to a field is the same as unsetting it.
        return getFieldValue(field) != null;
    }

    @Override
    public Object getFieldValue(ErrorFields field) {
        // CODE and MESSAGE are tested explicitly; every other argument falls through to details.
        return field == ErrorFields.CODE ? code : field == ErrorFields.MESSAGE ? message : details;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFieldValue(ErrorFields field, Object value) {
        // The value is cast to the field's type, so a value of the wrong class throws
        // ClassCastException before the assignment and leaves the field as it was; null is
        // accepted and unsets the field.
        if (field == ErrorFields.CODE) code = (ErrorCode) value;
        else if (field == ErrorFields.MESSAGE) message = (String) value;
        else details = (Map<String, String>) value;
    }

    @Override
    public Error deepCopy() {
        // The enum constant and the String are shared with the original; only details gets a fresh
        // HashMap, so adding or removing entries in the copy leaves the original map untouched,
        // and a null map stays null.
        Error copy = new Error();
        copy.code = code;
        copy.message = message;
        copy.details = details == null ? null : new HashMap<>(details);
        return copy;
    }

    @Override
    public void clear() {
        // After this every isSet check returns false.
        code = null;
        message = null;
        details = null;
    }

    @Override
    public final void read(TProtocol iprot) throws TException {
        // Picks the scheme by the key from iprot.getScheme(). The tuple form has no field ids, so both
        // ends must use the same scheme.
        SCHEME_FACTORIES.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    /**
     * Returns true if field code is set (has been assigned a value) and false otherwise
     */
    public final boolean isSetCode() {
        return this.code != null;
    }

    // Compares field by field: both sides unset passes, one set and the other not returns false,
    // and both set compares with equals. Example: this.code POLICY_REQUEST_TIMEOUT and that.code
    // null fails at the presence check without comparing values. details uses Map.equals, so two
    // maps with the same entries match whatever their class.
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
    public final void write(TProtocol oprot) throws TException {
        // The scheme is chosen by oprot.getScheme(), the same lookup that read uses.
        SCHEME_FACTORIES.get(oprot.getScheme()).getScheme().write(oprot, this);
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

    @Override
    public int compareTo(Error other) {
        int compare;

        // Instances of different runtime classes are ordered by class name before any field is
        // looked at.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        // Boolean ordering puts false before true, so an Error without a code sorts before one
        // with a code, whatever the rest holds; only when both have the field do their values
        // decide.
        if ((compare = Boolean.valueOf(isSetCode()).compareTo(other.isSetCode())) != 0) {
            return compare;
        }
        if (isSetCode()) {
            // Enum constants compare by declaration order, so POLICY_UNSPECIFIED_ERROR sorts
            // before POLICY_REQUEST_TIMEOUT.
            if ((compare = TBaseHelper.compareTo(this.code, other.code)) != 0) {
                return compare;
            }
        }

        // Message is consulted only when code ties, and strings compare lexicographically.
        if ((compare = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage())) != 0) {
            return compare;
        }
        if (isSetMessage()) {
            if ((compare = TBaseHelper.compareTo(this.message, other.message)) != 0) {
                return compare;
            }
        }

        if ((compare = Boolean.valueOf(isSetDetails()).compareTo(other.isSetDetails())) != 0) {
            return compare;
        }
        if (isSetDetails()) {
            // Map ordering is left to TBaseHelper; this is the last tie-breaker, and a tie here
            // returns 0.
            if ((compare = TBaseHelper.compareTo(this.details, other.details)) != 0) {
                return compare;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object that) {
        // instanceof admits subclasses and rejects null, so equals(null) is false.
        return that instanceof Error && deepEquals((Error) that);
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, since any two equal instances return the
        // same value.
        return 0;
    }

    @Override
    public String toString() {
        // Prints only set fields, in the order code, message, details, with ", " between them.
        // Example: code POLICY_REQUEST_TIMEOUT, message unset and details {a=b} give
        // Error(code:POLICY_REQUEST_TIMEOUT, details:{a=b}).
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

    private static final class ErrorStandardSchemeFactory implements SchemeFactory {
        /**
         * @return std scheme implementation for this class
         */
        @Override
        public final IScheme getScheme() {
            // A new scheme object is returned on every call; the scheme keeps no state of its own.
            return new ErrorStandardScheme();
        }
    }

    /**
     * Standard scheme implementation for this class
     */
    private static final class ErrorStandardScheme extends StandardScheme {
        @Override
        public final void read(TProtocol iprot, TBase struct) throws TException {
            // The target is not cleared first, so a field absent from the input keeps whatever
            // value the instance already had.
            Error error = (Error) struct;
            // Reads fields until one arrives whose type is 0. Fields may come in any order, and a
            // later duplicate overwrites an earlier one.
            iprot.readStructBegin();

            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();

                    Error.validate();
                    return;
                }
                // Unknown ids, and known ids whose type differs from the declared type byte, go to
                // TProtocolUtil.skip and leave the field unchanged.
                switch (field.id) {
                    case 1:
                        if (field.type == TType.I32) {
                            // findByValue returns null for numbers outside 1 to 4, so an unknown
                            // code, for example 7, leaves code unset rather than failing.
                            error.code = ErrorCode.findByValue(iprot.readI32());
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == TType.STRING) {
                            error.message = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3:
                        if (field.type == TType.MAP) {
                            TMap mapHeader = iprot.readMapBegin();
                            // A new map replaces any earlier one instead of merging into it; its
                            // capacity is twice the announced entry count.
                            error.details = new HashMap<>(2 * mapHeader.size);

                            // Reads exactly the announced number of pairs, key before value; a
                            // repeated key keeps its last value.
                            for (int i = 0; i < mapHeader.size; ++i) {
                                String key = iprot.readString();
                                String value = iprot.readString();
                                error.details.put(key, value);
                            }

                            iprot.readMapEnd();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                }

                // Called after every field, skipped ones included, to pair with the readFieldBegin
                // above.
                iprot.readFieldEnd();
            }
        }

        @Override
        public final void write(TProtocol oprot, TBase struct)
                throws TException {
            Error error = (Error) struct;
            Error.validate();
            oprot.writeStructBegin(STRUCT_DESC);
            // Only non-null fields are written, so unset fields are absent from the output rather
            // than sent as empty values.
            if (error.code != null && error.isSetCode()) {
                oprot.writeFieldBegin(CODE_FIELD_DESC);
                oprot.writeI32(error.code.getValue());
                oprot.writeFieldEnd();
            }
            if (error.message != null && error.isSetMessage()) {
                oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
                oprot.writeString(error.message);
                oprot.writeFieldEnd();
            }
            if (error.details != null && error.isSetDetails()) {
                oprot.writeFieldBegin(DETAILS_FIELD_DESC);
                // The header gives the key and value types and the entry count ahead of the
                // entries, so the reader knows how many pairs follow.
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, error.details.size()));
                for (Map.Entry<String, String> entry : error.details.entrySet()) {
                    oprot.writeString(entry.getKey());
                    oprot.writeString(entry.getValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }

            // This stop marker is what ends the read loop on the other side.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static final class ErrorTupleSchemeFactory implements SchemeFactory {
        /**
         * @return tuple scheme implementation for this class
         */
        @Override
        public final IScheme getScheme() {
            // Returns a new tuple scheme on every call.
            return new ErrorTupleScheme();
        }
    }

    /**
     * Tuple scheme implementation for this class
     */
    private static final class ErrorTupleScheme extends TupleScheme {
        @Override
        public final void read(TProtocol prot, TBase struct) throws TException {
            Error error = (Error) struct;
            // The cast requires a TTupleProtocol; any other protocol type throws
            // ClassCastException.
            TTupleProtocol input = (TTupleProtocol) prot;
            // Bit 0 is code, bit 1 message, bit 2 details. Example: bits 0 and 2 set mean an int
            // code and then the map follow, with no message between them.
            BitSet bitfield = input.readBitSet(3);

            if (bitfield.get(0)) {
                // As in the standard scheme, an unknown int becomes null and code stays unset.
                error.code = ErrorCode.findByValue(input.readI32());
            }

            if (bitfield.get(1)) {
                error.message = input.readString();
            }

            if (bitfield.get(2)) {
                // Only the entry count is on the wire here; the TMap is built just to hold it,
                // with both types fixed as string.
                TMap mapHeader = new TMap(TType.STRING, TType.STRING, input.readI32());
                error.details = new HashMap<>(2 * mapHeader.size);

                for (int i = 0; i < mapHeader.size; ++i) {
                    String key = input.readString();
                    String value = input.readString();
                    error.details.put(key, value);
                }
            }

        }

        @Override
        public final void write(TProtocol prot, TBase struct) throws TException {
            Error error = (Error) struct;
            TTupleProtocol output = (TTupleProtocol) prot;
            BitSet optionals = new BitSet();

            // Bit positions and the order of the values written below must match
            // ErrorTupleScheme.read exactly, since the tuple form carries no field ids.
            if (error.isSetCode()) {
                optionals.set(0);
            }

            if (error.isSetMessage()) {
                optionals.set(1);
            }

            if (error.isSetDetails()) {
                optionals.set(2);
            }

            // Exactly three bits are written, matching readBitSet(3) on the reading side.
            output.writeBitSet(optionals, 3);

            if (error.isSetCode()) {
                output.writeI32(error.code.getValue());
            }

            if (error.isSetMessage()) {
                output.writeString(error.message);
            }

            if (error.isSetDetails()) {
                // The entry count precedes the pairs, matching the readI32 in read, and no type
                // bytes are written.
                output.writeI32(error.details.size());
                for (Map.Entry<String, String> entry : error.details.entrySet()) {
                    output.writeString(entry.getKey());
                    output.writeString(entry.getValue());
                }
            }
        }
    }
}
