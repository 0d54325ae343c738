/*
 * Contract for objects that expose a long identifier through getId().
 */
package com.melletix.k9.activity.exchange.form;

public abstract interface IMultichoiceable
{
  public abstract long getId();
}
