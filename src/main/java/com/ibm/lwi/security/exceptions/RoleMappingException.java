package com.ibm.lwi.security.exceptions;

/**
 * Thrown when the role map cannot be read, locked or written.
 */
public class RoleMappingException extends Exception {

  /**
   * @param message the text of the failure, usually from the message bundle.
   */
  public RoleMappingException(String message) {
    super(message);
  }

}
