/*
 * Contract for objects that carry a string UID that can be read and replaced.
 */
package com.melletix.k9.mail;

public interface IItem {
    String getUid();
    
    void setUid(String uid);
}
