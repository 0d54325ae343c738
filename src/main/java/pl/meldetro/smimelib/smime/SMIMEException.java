package pl.meldetro.smimelib.smime;

import pl.meldetro.smimelib.crypto.exception.ExceptionWithCause;

/**
 * Exception thrown by S/MIME operations, with an optional detail text.
 *
 * @see ExceptionWithCause
 */
public class SMIMEException extends ExceptionWithCause {

  private String detail;

  public SMIMEException(String message) {
    this(message, null, null);
  }

  public SMIMEException(String message, String detail) {
    this(message, detail, null);
  }

  /**
   * detail and cause may both be null. The one- and two-argument constructors pass null for
   * whichever they lack.
   */
  public SMIMEException(String message, String detail, Exception cause) {
    super(message, cause);
    this.detail = detail;
  }

  public String getDetail() {
    return detail;
  }

}
