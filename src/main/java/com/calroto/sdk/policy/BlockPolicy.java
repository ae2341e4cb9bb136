/*
 * Identity of type BLOCK for one id, used as the element type of the sets PolicyExecutor compares.
 * The superclass always receives BLOCK, and any other type passed in makes the constructor throw
 * after that call. A non-null id adds a ParentRef pointing back at this object to children.
 */
package com.calroto.sdk.policy;

import com.calroto.sdk.identity.Identity;

import java.util.ArrayList;

public class BlockPolicy
  extends Identity
{
  private ArrayList<Object> children = new ArrayList<>();

  public BlockPolicy(Identity.IdentityType type, String id)
  {
    super(IdentityType.BLOCK, id);
    if (id != null)
    {
      this.children.add(new ParentRef(this));
    }
    switch (type)
    {
    default:
      throw new IllegalArgumentException("Don't know how to handle type " + type.toString());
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
