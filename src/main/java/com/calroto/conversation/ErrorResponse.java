/*
 * Holds an error made of three optional fields: an ErrorCode, a message string and a
 * string-to-string details map. It converts the error to and from Thrift protocols. read and write
 * look up the protocol's scheme class in SCHEMES and pass the object to one of two schemes. The
 * standard scheme writes tagged fields and ends them with a stop marker. The tuple scheme writes a
 * three-bit presence set and then only the present values, in field order. A field counts as set
 * exactly when it is non-null, and equality, ordering and toString all walk the fields as code,
 * message, then details.
 */
package com.calroto.conversation;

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
 * The three data fields are public and can be assigned directly; a null value is the only way a
 * field is marked unset.
 */
public class ErrorResponse
  implements TBase<ErrorResponse, ErrorResponse.ErrorField>, Serializable, Cloneable, Comparable<ErrorResponse> { private static final TStruct STRUCT_DESC = new TStruct("Error");
  /**
   * Ids 1 to 3 and these wire types must match the ErrorField ids and the case labels in
   * ErrorStandardScheme.read, or written fields will be skipped when they are read back.
   */
  private static final TField CODE_FIELD_DESC = new TField("code", TType.I32, (short)1);
  private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short)2);
  private static final TField DETAILS_FIELD_DESC = new TField("details", TType.MAP, (short)3);
  // Scheme factories keyed by the scheme type the protocol asks for
  private static final Map<Class<? extends IScheme>, SchemeFactory> SCHEMES = new HashMap<>();
  /**
   * On the wire this is an i32, produced by getValue when writing and turned back into an
   * ErrorCode by ErrorCode.fromCode when reading.
   */
  public ErrorCode code;
  public String message;
  public Map<String, String> details;
  
  /**
   * Pairs each field with its Thrift id and name; fieldForId, getFieldValue, setFieldValue and the
   * metadata map are keyed on these constants.
   */
  public static enum ErrorField implements TFieldIdEnum
  {
    CODE((short)1, "code"),
    MESSAGE((short)2, "message"),
    DETAILS((short)3, "details");
    
    /**
     * Filled by the static block below from each constant's field name, so "message" maps to
     * MESSAGE.
     */
    private static final Map<String, ErrorField> BY_NAME = new HashMap<>();
    private final short thriftId;
    private final String name;
    
    private ErrorField(short thriftId, String name)
    {
      this.thriftId = thriftId;
      this.name = name;
    }
    
    public final String getFieldName()
    {
      return name;
    }
    
    public final short getThriftFieldId()
    {
      return thriftId;
    }
    
    static
    {
      for (ErrorField field : EnumSet.allOf(ErrorField.class))
      {
        BY_NAME.put(field.getFieldName(), field);
      }
    }
  }
  
  /**
   * Registered under TupleScheme.class and hands out a new ErrorTupleScheme on every call.
   */
  private static final class ErrorTupleSchemeFactory
    implements SchemeFactory
  {
    private ErrorTupleSchemeFactory() {}
    
    @Override
    public final IScheme getScheme()
    {
      return new ErrorResponse.ErrorTupleScheme();
    }
  }
  
  private static final class ErrorTupleScheme
    extends TupleScheme
  {
    private ErrorTupleScheme() {}
    
    @Override
    public final void read(TProtocol protocol, TBase base)
      throws TException
    {
      ErrorResponse struct = (ErrorResponse)base;
      TTupleProtocol tupleProtocol = (TTupleProtocol)protocol;
      // Presence bits are read in field order: bit 0 is code, bit 1 is message, bit 2 is details.
      // The width of 3 and this order must match the writer in write below, or later values are read
      // into the wrong fields.
      BitSet incoming = tupleProtocol.readBitSet(3);
      if (incoming.get(0)) {
        struct.code = ErrorCode.fromCode(tupleProtocol.readI32());
      }
      if (incoming.get(1)) {
        struct.message = tupleProtocol.readString();
      }
      if (incoming.get(2))
      {
        // The tuple form carries only the entry count and no key or value type bytes, so the TMap
        // header is built here with STRING types rather than read from the stream.
        TMap mapHeader = new TMap(TType.STRING, TType.STRING, tupleProtocol.readI32());
        // A capacity of twice the count lets all entries fit under HashMap's default 0.75 load
        // factor without a rehash; for example, 6 entries give 12, which is rounded up to 16 with
        // a threshold of 12.
        struct.details = new HashMap<>(mapHeader.size * 2);
        for (int i = 0; i < mapHeader.size; i++)
        {
          String key = tupleProtocol.readString();
          String value = tupleProtocol.readString();
          struct.details.put(key, value);
        }
      }
    }
    
    @Override
    public final void write(TProtocol protocol, TBase base)
      throws TException
    {
      ErrorResponse struct = (ErrorResponse)base;
      TTupleProtocol tupleProtocol = (TTupleProtocol)protocol;
      BitSet optionals = new BitSet();
      if (struct.isSetCode()) {
        optionals.set(0);
      }
      if (struct.isSetMessage()) {
        optionals.set(1);
      }
      if (struct.isSetDetails()) {
        optionals.set(2);
      }
      // If only message and details are set, bits 1 and 2 are written here, followed by the
      // message string, the entry count and the key/value pairs.
      tupleProtocol.writeBitSet(optionals, 3);
      if (struct.isSetCode()) {
        tupleProtocol.writeI32(struct.code.getValue());
      }
      if (struct.isSetMessage()) {
        tupleProtocol.writeString(struct.message);
      }
      if (struct.isSetDetails())
      {
        // Only the count is written before the pairs, so the reader must know that both keys and
        // values are strings.
        tupleProtocol.writeI32(struct.details.size());
        for (Map.Entry<String, String> entry : struct.details.entrySet())
        {
          tupleProtocol.writeString(entry.getKey());
          tupleProtocol.writeString(entry.getValue());
        }
      }
    }
  }
  
  private static final class ErrorStandardSchemeFactory
    implements SchemeFactory
  {
    private ErrorStandardSchemeFactory() {}
    
    @Override
    public final IScheme getScheme()
    {
      return new ErrorResponse.ErrorStandardScheme();
    }
  }
  
  /**
   * Each field is written with its id and type byte, so a reader can skip fields it does not
   * recognise and accept fields in any order.
   */
  private static final class ErrorStandardScheme
    extends StandardScheme
  {
    private ErrorStandardScheme() {}
    
    @Override
    public final void read(TProtocol protocol, TBase base)
      throws TException
    {
      ErrorResponse struct = (ErrorResponse)base;
      protocol.readStructBegin();
      while (true)
      {
        TField field = protocol.readFieldBegin();
        // The loop stops when the descriptor's type is 0. Ids 1 to 3 are stored only when their type
        // byte matches the FIELD_DESC constants (8, 11, 13). Any other id or type byte goes to
        // TProtocolUtil.skip and leaves the struct untouched.
        if (field.type == TType.STOP) {
          break;
        }
        switch (field.id)
        {
        case 1: 
          if (field.type == TType.I32) {
            struct.code = ErrorCode.fromCode(protocol.readI32());
            break;
          }
          TProtocolUtil.skip(protocol, field.type);
          break;
        case 2: 
          if (field.type == TType.STRING) {
            struct.message = protocol.readString();
            break;
          }
          TProtocolUtil.skip(protocol, field.type);
          break;
        case 3: 
          if (field.type == TType.MAP)
          {
            // readMapBegin supplies the entry count that the loop below relies on, and it must be
            // matched by the readMapEnd after the loop.
            TMap mapHeader = protocol.readMapBegin();
            struct.details = new HashMap<>(mapHeader.size * 2);
            for (int i = 0; i < mapHeader.size; i++)
            {
              String key = protocol.readString();
              String value = protocol.readString();
              struct.details.put(key, value);
            }
            protocol.readMapEnd();
            break;
          }
          TProtocolUtil.skip(protocol, field.type);
          break;
        default: 
          TProtocolUtil.skip(protocol, field.type);
          break;
        }
        // readFieldEnd runs after every field, stored or skipped, so the protocol stays in step
        // before the next readFieldBegin.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      ErrorResponse.validate();
    }
    
    @Override
    public final void write(TProtocol protocol, TBase base)
      throws TException
    {
      ErrorResponse struct = (ErrorResponse)base;
      ErrorResponse.validate();
      protocol.writeStructBegin(ErrorResponse.STRUCT_DESC);
      if ((struct.code != null) && (struct.isSetCode()))
      {
        protocol.writeFieldBegin(ErrorResponse.CODE_FIELD_DESC);
        protocol.writeI32(struct.code.getValue());
        protocol.writeFieldEnd();
      }
      if ((struct.message != null) && (struct.isSetMessage()))
      {
        protocol.writeFieldBegin(ErrorResponse.MESSAGE_FIELD_DESC);
        protocol.writeString(struct.message);
        protocol.writeFieldEnd();
      }
      if ((struct.details != null) && (struct.isSetDetails()))
      {
        protocol.writeFieldBegin(ErrorResponse.DETAILS_FIELD_DESC);
        // The map header declares string keys, string values and the entry count before any
        // entries are written.
        protocol.writeMapBegin(new TMap(TType.STRING, TType.STRING, struct.details.size()));
        for (Map.Entry<String, String> entry : struct.details.entrySet())
        {
          protocol.writeString(entry.getKey());
          protocol.writeString(entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the while loop in the standard read; without it the reader
      // would go on reading past the struct.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
  
  private ErrorField[] fields = { ErrorField.CODE, ErrorField.MESSAGE, ErrorField.DETAILS };
  /**
   * Built once in the static block, wrapped as unmodifiable and registered with FieldMetaData for
   * ErrorResponse.class.
   */
  public static final Map<ErrorField, FieldMetaData> metaDataMap;
  
  public final boolean isSetCode()
  {
    return code != null;
  }
  
  public final boolean isSetMessage()
  {
    return message != null;
  }
  
  public final boolean isSetDetails()
  {
    return details != null;
  }
  
  @Override
  public int compareTo(ErrorResponse other)
  {
    int compare;
    // A non-ErrorResponse argument already throws ClassCastException, so this branch is reached
    // only when one side is a subclass. Such pairs are ordered by class name.
    if (!getClass().equals(other.getClass()))
    {
      compare = getClass().getName().compareTo(other.getClass().getName());
    }
    else
    {
      // Boolean orders false before true, so an unset field sorts first; if this object has no
      // code and the other has one, false.compareTo(true) gives -1.
      compare = Boolean.valueOf(isSetCode()).compareTo(Boolean.valueOf(other.isSetCode()));
      if (compare != 0) {
        return compare;
      }
      if (isSetCode())
      {
        compare = TBaseHelper.compareTo(code, other.code);
        if (compare != 0) {
          return compare;
        }
      }
      compare = Boolean.valueOf(isSetMessage()).compareTo(Boolean.valueOf(other.isSetMessage()));
      if (compare != 0) {
        return compare;
      }
      if (isSetMessage())
      {
        compare = TBaseHelper.compareTo(message, other.message);
        if (compare != 0) {
          return compare;
        }
      }
      compare = Boolean.valueOf(isSetDetails()).compareTo(Boolean.valueOf(other.isSetDetails()));
      if (compare != 0) {
        return compare;
      }
      if (isSetDetails()) {
        // The details maps are compared by TBaseHelper, and its result is returned as it is
        // because details is the last field.
        return TBaseHelper.compareTo(details, other.details);
      }
    }
    return compare;
  }
  
  @Override
  public final void read(TProtocol protocol)
    throws TException
  {
    // The protocol's getScheme() must return one of the two classes registered in the static block.
    // Otherwise get returns null and this line throws NullPointerException.
    SCHEMES.get(protocol.getScheme()).getScheme().read(protocol, this);
  }
  
  @Override
  public final void write(TProtocol protocol)
    throws TException
  {
    // Uses the same scheme lookup as read, so a protocol whose scheme class is not registered
    // fails here in the same way.
    SCHEMES.get(protocol.getScheme()).getScheme().write(protocol, this);
  }
  
  @Override
  public String toString()
  {
    // The output opens with the struct name Error and leaves out unset fields entirely; with only
    // message "boom" set, the result is Error(message:boom).
    StringBuilder sb = new StringBuilder("Error(");
    boolean first = true;
    if (isSetCode())
    {
      sb.append("code:");
      if (code == null) {
        sb.append("null");
      } else {
        sb.append(code);
      }
      first = false;
    }
    if (isSetMessage())
    {
      if (!first) {
        sb.append(", ");
      }
      sb.append("message:");
      if (message == null) {
        sb.append("null");
      } else {
        sb.append(message);
      }
      first = false;
    }
    if (isSetDetails())
    {
      if (!first) {
        sb.append(", ");
      }
      sb.append("details:");
      if (details == null) {
        sb.append("null");
      } else {
        sb.append(details);
      }
    }
    sb.append(")");
    return sb.toString();
  }
  
  public static void validate() {}
  
  @Override
  public int hashCode()
  {
    return 0;
  }
  
  @Override
  public boolean equals(Object that)
  {
    return (that != null) && ((that instanceof ErrorResponse)) && (deepEquals((ErrorResponse)that));
  }
  
  /**
   * Two fields match when both are unset, or when both are set and equal by equals; if both
   * messages are null but the codes differ, the result is false.
   */
  public final boolean deepEquals(ErrorResponse other)
  {
    if (other == null) {
      return false;
    }
    boolean thisSet = isSetCode();
    boolean otherSet = other.isSetCode();
    // The && chain calls code.equals only after both sides are known to be non-null.
    if (!((!thisSet && !otherSet) || (thisSet && otherSet && code.equals(other.code)))) {
      return false;
    }
    thisSet = isSetMessage();
    otherSet = other.isSetMessage();
    if (!((!thisSet && !otherSet) || (thisSet && otherSet && message.equals(other.message)))) {
      return false;
    }
    thisSet = isSetDetails();
    otherSet = other.isSetDetails();
    return (!thisSet && !otherSet) || (thisSet && otherSet && details.equals(other.details));
  }
  
  public ErrorResponse() {}
  
  /**
   * Scans the three constants in turn and returns null for an id with no field, for example 4.
   */
  @Override
  public ErrorField fieldForId(int fieldId)
  {
    for (ErrorField field : ErrorField.values()) {
      if (field.thriftId == fieldId) {
        return field;
      }
    }
    return null;
  }
  
  @Override
  public boolean isSet(ErrorField field)
  {
    // Relies on getFieldValue, so a field is set exactly when its value is non-null.
    return getFieldValue(field) != null;
  }
  
  @Override
  public Object getFieldValue(ErrorField field)
  {
    // Any field other than CODE or MESSAGE, a null argument included, returns details.
    return field == ErrorField.CODE ? code : field == ErrorField.MESSAGE ? message : details;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(ErrorField field, Object value)
  {
    // Only the cast for the chosen field is checked; a value of the wrong type throws
    // ClassCastException, and a null field argument falls through to details.
    if (field == ErrorField.CODE) {
      code = (ErrorCode)value;
    } else if (field == ErrorField.MESSAGE) {
      message = (String)value;
    } else {
      details = (Map<String, String>)value;
    }
  }
  
  @Override
  public ErrorResponse deepCopy()
  {
    // The details map is copied into a new HashMap, so changing the copy's entries leaves this
    // object's map alone; code and message are shared references.
    ErrorResponse copy = new ErrorResponse();
    copy.code = code;
    copy.message = message;
    copy.details = details == null ? null : new HashMap<>(details);
    return copy;
  }
  
  @Override
  public void clear()
  {
    code = null;
    message = null;
    details = null;
  }
  
  static
  {
    // These keys are the classes that protocol.getScheme() is matched against in read and write.
    SCHEMES.put(StandardScheme.class, new ErrorStandardSchemeFactory());
    SCHEMES.put(TupleScheme.class, new ErrorTupleSchemeFactory());
    // EnumMap keeps the entries in ErrorField declaration order: code, message, details.
    Map<ErrorField, FieldMetaData> tmpMap = new EnumMap<>(ErrorField.class);
    // All three fields are marked OPTIONAL, which matches the way every scheme writes a field only
    // when it is non-null.
    tmpMap.put(ErrorField.CODE, new FieldMetaData("code", TFieldRequirementType.OPTIONAL, new EnumMetaData(TType.ENUM, ErrorCode.class)));
    tmpMap.put(ErrorField.MESSAGE, new FieldMetaData("message", TFieldRequirementType.OPTIONAL, new FieldValueMetaData(TType.STRING)));
    tmpMap.put(ErrorField.DETAILS, new FieldMetaData("details", TFieldRequirementType.OPTIONAL, new MapMetaData(TType.MAP, new FieldValueMetaData(TType.STRING), new FieldValueMetaData(TType.STRING))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ErrorResponse.class, metaDataMap);
  }
}
