package com.calroto.conversation;

import d.a.a.b.m;
import d.a.a.b.n;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ErrorResponse
  implements d.a.a.c_2<ErrorResponse, ErrorResponse.ErrorField>, Serializable, Cloneable, Comparable { private static final m STRUCT_DESC = new m("Error");
  private static final d.a.a.b.d_2 CODE_FIELD_DESC = new d.a.a.b.d_2("code", (byte)8, (short)1);
  private static final d.a.a.b.d_2 MESSAGE_FIELD_DESC = new d.a.a.b.d_2("message", (byte)11, (short)2);
  private static final d.a.a.b.d_2 DETAILS_FIELD_DESC = new d.a.a.b.d_2("details", (byte)13, (short)3);
  // Scheme factories keyed by the scheme type the protocol asks for
  private static final Map<Class<? extends d.a.a.c.a_2>, d.a.a.c.b_2> SCHEMES = new HashMap<>();
  public ErrorCode code;
  public String message;
  public Map<String, String> details;
  
  public static enum ErrorField
  {
    CODE((short)1, "code"),
    MESSAGE((short)2, "message"),
    DETAILS((short)3, "details");
    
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
    
    static
    {
      for (ErrorField field : EnumSet.allOf(ErrorField.class))
      {
        BY_NAME.put(field.getFieldName(), field);
      }
    }
  }
  
  private static final class ErrorStandardSchemeFactory
    implements d.a.a.c.b_2
  {
    private ErrorStandardSchemeFactory() {}
    
    @Override
    public final d.a.a.c.a_2 a()
    {
      return new ErrorResponse.ErrorStandardScheme();
    }
  }
  
  private static final class ErrorStandardScheme
    extends d.a.a.c.d_2
  {
    private ErrorStandardScheme() {}
    
    @Override
    public final void a(d.a.a.b.h protocol, d.a.a.c_2 base)
      throws d.a.a.g
    {
      int i = 0;
      ErrorResponse struct = (ErrorResponse)base;
      n tupleProtocol = (n)protocol;
      // Presence bits are read in field order: bit 0 is code, bit 1 is message, bit 2 is details.
      // The width of 3 and this order must match the writer in b below, or later values are read
      // into the wrong fields.
      BitSet incoming = tupleProtocol.b(3);
      if (incoming.get(0)) {
        struct.code = ErrorCode.fromCode(tupleProtocol.u());
      }
      if (incoming.get(1)) {
        struct.message = tupleProtocol.x();
      }
      if (incoming.get(2))
      {
        d.a.a.b.g mapHeader = new d.a.a.b.g((byte)11, (byte)11, tupleProtocol.u());
        // Capacity is twice the entry count, so the map fills without resizing. For example, 10
        // entries give a capacity of 20, which rounds up to 32 and holds 24 before a resize. A
        // count of 0 still yields an empty, non-null map, so details counts as set.
        struct.details = new HashMap<>(mapHeader.c * 2);
        for (; i < mapHeader.c; i++)
        {
          String key = tupleProtocol.x();
          String value = tupleProtocol.x();
          struct.details.put(key, value);
        }
      }
    }
    
    @Override
    public final void b(d.a.a.b.h protocol, d.a.a.c_2 base)
      throws d.a.a.g
    {
      ErrorResponse struct = (ErrorResponse)base;
      n tupleProtocol = (n)protocol;
      // Only non-null fields get a bit. Null fields are left out of the stream entirely and come
      // back null after reading.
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
      tupleProtocol.a(optionals, 3);
      if (struct.isSetCode()) {
        tupleProtocol.a(struct.code.getValue());
      }
      if (struct.isSetMessage()) {
        tupleProtocol.a(struct.message);
      }
      if (struct.isSetDetails())
      {
        // The count is written before the pairs and must equal the number of pairs that follow,
        // because the reader loops exactly that many times.
        tupleProtocol.a(struct.details.size());
        for (Map.Entry<String, String> entry : struct.details.entrySet())
        {
          tupleProtocol.a(entry.getKey());
          tupleProtocol.a(entry.getValue());
        }
      }
    }
  }
  
  private static final class ErrorTupleSchemeFactory
    implements d.a.a.c.b_2
  {
    private ErrorTupleSchemeFactory() {}
    
    @Override
    public final d.a.a.c.a_2 a()
    {
      return new ErrorResponse.ErrorTupleScheme();
    }
  }
  
  private static final class ErrorTupleScheme
    extends d.a.a.c.c_2
  {
    private ErrorTupleScheme() {}
    
    @Override
    public final void a(d.a.a.b.h protocol, d.a.a.c_2 base)
      throws d.a.a.g
    {
      ErrorResponse struct = (ErrorResponse)base;
      protocol.h();
      while (true)
      {
        d.a.a.b.d_2 field = protocol.j();
        // The loop stops when the descriptor's b is 0. Ids 1 to 3 are stored only when their type
        // byte matches the FIELD_DESC constants (8, 11, 13). Any other id or type byte goes to
        // d.a.a.b.k.a and leaves the struct untouched.
        if (field.b == 0) {
          break;
        }
        switch (field.c)
        {
        case 1: 
          if (field.b == 8) {
            struct.code = ErrorCode.fromCode(protocol.u());
            break;
          }
          d.a.a.b.k.a(protocol, field.b);
          break;
        case 2: 
          if (field.b == 11) {
            struct.message = protocol.x();
            break;
          }
          d.a.a.b.k.a(protocol, field.b);
          break;
        case 3: 
          if (field.b == 13)
          {
            d.a.a.b.g mapHeader = protocol.l();
            // As in the other reader, a zero-count map still leaves details non-null.
            struct.details = new HashMap<>(mapHeader.c * 2);
            for (int i = 0; i < mapHeader.c; i++)
            {
              String key = protocol.x();
              String value = protocol.x();
              struct.details.put(key, value);
            }
            protocol.m();
            break;
          }
          d.a.a.b.k.a(protocol, field.b);
          break;
        default: 
          d.a.a.b.k.a(protocol, field.b);
          break;
        }
        protocol.k();
      }
      protocol.i();
      ErrorResponse.validate();
    }
    
    @Override
    public final void b(d.a.a.b.h protocol, d.a.a.c_2 base)
      throws d.a.a.g
    {
      ErrorResponse struct = (ErrorResponse)base;
      ErrorResponse.validate();
      m structDesc = ErrorResponse.STRUCT_DESC;
      protocol.a();
      // Unset fields produce no field header at all, so the reader leaves them null.
      if ((struct.code != null) && (struct.isSetCode()))
      {
        protocol.a(ErrorResponse.CODE_FIELD_DESC);
        protocol.a(struct.code.getValue());
        protocol.c();
      }
      if ((struct.message != null) && (struct.isSetMessage()))
      {
        protocol.a(ErrorResponse.MESSAGE_FIELD_DESC);
        protocol.a(struct.message);
        protocol.c();
      }
      if ((struct.details != null) && (struct.isSetDetails()))
      {
        protocol.a(ErrorResponse.DETAILS_FIELD_DESC);
        protocol.a(new d.a.a.b.g((byte)11, (byte)11, struct.details.size()));
        for (Map.Entry<String, String> entry : struct.details.entrySet())
        {
          protocol.a(entry.getKey());
          protocol.a(entry.getValue());
        }
        protocol.e();
        protocol.c();
      }
      protocol.d();
      protocol.b();
    }
  }
  
  private ErrorField[] fields = { ErrorField.CODE, ErrorField.MESSAGE, ErrorField.DETAILS };
  public static final Map<ErrorField, d.a.a.a.b_2> metaDataMap;
  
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
  public int compareTo(Object paramObject)
  {
    ErrorResponse other = (ErrorResponse)paramObject;
    int i;
    // The cast above already throws ClassCastException for a non-ErrorResponse, so this branch is
    // reached only when one side is a subclass. Such pairs are ordered by class name.
    if (!getClass().equals(other.getClass()))
    {
      i = getClass().getName().compareTo(other.getClass().getName());
    }
    else
    {
      // Boolean ordering puts false before true, so an instance with a field unset sorts before
      // one with it set. Fields are compared in id order: code, message, details.
      i = Boolean.valueOf(isSetCode()).compareTo(Boolean.valueOf(other.isSetCode()));
      if (i != 0) {
        return i;
      }
      if (isSetCode())
      {
        i = d.a.a.d_2.a(code, other.code);
        if (i != 0) {
          return i;
        }
      }
      i = Boolean.valueOf(isSetMessage()).compareTo(Boolean.valueOf(other.isSetMessage()));
      if (i != 0) {
        return i;
      }
      if (isSetMessage())
      {
        i = d.a.a.d_2.a(message, other.message);
        if (i != 0) {
          return i;
        }
      }
      i = Boolean.valueOf(isSetDetails()).compareTo(Boolean.valueOf(other.isSetDetails()));
      if (i != 0) {
        return i;
      }
      if (isSetDetails()) {
        return d.a.a.d_2.a(details, other.details);
      }
    }
    return i;
  }
  
  @Override
  public final void a(d.a.a.b.h protocol)
    throws d.a.a.g
  {
    // The protocol's C() must return one of the two classes registered in the static block.
    // Otherwise get returns null and this line throws NullPointerException.
    SCHEMES.get(protocol.C()).a().a(protocol, this);
  }
  
  @Override
  public final void b(d.a.a.b.h protocol)
    throws d.a.a.g
  {
    SCHEMES.get(protocol.C()).a().b(protocol, this);
  }
  
  @Override
  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder("Error(");
    boolean bool = true;
    if (isSetCode())
    {
      localStringBuilder.append("code:");
      if (code == null) {
        localStringBuilder.append("null");
      } else {
        localStringBuilder.append(code);
      }
      bool = false;
    }
    if (isSetMessage())
    {
      if (!bool) {
        localStringBuilder.append(", ");
      }
      localStringBuilder.append("message:");
      if (message == null) {
        localStringBuilder.append("null");
      } else {
        localStringBuilder.append(message);
      }
      bool = false;
    }
    if (isSetDetails())
    {
      if (!bool) {
        localStringBuilder.append(", ");
      }
      localStringBuilder.append("details:");
      if (details == null) {
        localStringBuilder.append("null");
      } else {
        localStringBuilder.append(details);
      }
    }
    localStringBuilder.append(")");
    return localStringBuilder.toString();
  }
  
  public static void validate() {}
  
  @Override
  public int hashCode()
  {
    return 0;
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    return (paramObject != null) && ((paramObject instanceof ErrorResponse)) && (deepEquals((ErrorResponse)paramObject));
  }
  
  public final boolean deepEquals(ErrorResponse other)
  {
    if (other == null) {
      return false;
    }
    boolean thisSet = isSetCode();
    boolean otherSet = other.isSetCode();
    // Two unset fields count as equal. A set field equals only a set field with equal contents.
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
    // Map.equals compares entries regardless of iteration order.
    return (!thisSet && !otherSet) || (thisSet && otherSet && details.equals(other.details));
  }
  
  public ErrorResponse() {}
  
  static
  {
    // These keys are the classes that protocol.C() is matched against in a and b.
    SCHEMES.put(d.a.a.c.c_2.class, new ErrorTupleSchemeFactory());
    SCHEMES.put(d.a.a.c.d_2.class, new ErrorStandardSchemeFactory());
    Map<ErrorField, d.a.a.a.b_2> localEnumMap = new EnumMap<>(ErrorField.class);
    localEnumMap.put(ErrorField.CODE, new d.a.a.a.b_2("code", (byte)2, new d.a.a.a.a_2((byte)16, ErrorCode.class)));
    localEnumMap.put(ErrorField.MESSAGE, new d.a.a.a.b_2("message", (byte)2, new d.a.a.a.c_2((byte)11)));
    localEnumMap.put(ErrorField.DETAILS, new d.a.a.a.b_2("details", (byte)2, new d.a.a.a.e_2((byte)13, new d.a.a.a.c_2((byte)11), new d.a.a.a.c_2((byte)11))));
    metaDataMap = Collections.unmodifiableMap(localEnumMap);
    d.a.a.a.b_2.a(ErrorResponse.class, metaDataMap);
  }
}
