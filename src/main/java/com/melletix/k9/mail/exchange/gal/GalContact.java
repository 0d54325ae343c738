/*
 * Holds a contact's name and email with an id from a static counter.
 */
package com.melletix.k9.mail.exchange.gal;

public class GalContact {
  
  /**
   * Ids start at 0 and rise by one per construction, across all parses.
   */
  private static int nextId = 0;
  
  public GalContact() {
    setId(nextId++);
  }

  private int id;
  private String name;
  private String email;
  
  public int getId() {
    return id;
  }
  
  public void setId(int id) {
    this.id = id;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getEmail() {
    return email;
  }
  public void setEmail(String email) {
    this.email = email;
  }
  
  
}
