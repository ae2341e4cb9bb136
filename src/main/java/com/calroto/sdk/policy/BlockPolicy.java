package com.calroto.sdk.policy;

import com.calroto.sdk.identity.Identity;

import java.util.ArrayList;

public class BlockPolicy
  extends Identity
{
  private ArrayList<Object> children = new ArrayList();

  /**
   * Every policy is built as BLOCK whatever type is passed. The type is checked only after
   * construction, and any type other than BLOCK throws IllegalArgumentException.
   */
  public BlockPolicy(Identity.IdentityType paramIdentityType, String paramString)
  {
    super(IdentityType.BLOCK, paramString);
    // The back-reference is added only when the id is non-null.
    if (paramString != null)
    {
      ArrayList localArrayList = this.children;
      ParentRef localParentRef = new ParentRef(this);
      localArrayList.add(localParentRef);
    }
    switch (paramIdentityType)
    {
    default:
      StringBuilder localStringBuilder = new StringBuilder().append("Don't know how to handle type ");
      String str = localStringBuilder.append(paramIdentityType.toString()).toString();
      throw new IllegalArgumentException(str);
    case BLOCK:
    }
  }

  final class ParentRef
  {
    BlockPolicy owner;

    public ParentRef(BlockPolicy blockPolicy)
    {
      this.owner = blockPolicy;
    }
  }
}
