/*
 * Signals that a request from a recognised client names a container this server refuses, such as
 * the playlist ids in MicrosoftShim; as a UPnPProcessRequestException subclass it reaches the same
 * handlers, and each constructor only forwards to the superclass.
 */
package com.jalrevik.android.app.service.net.source.android.device.ms;

import com.jalrevik.android.app.service.net.source.UPnPProcessRequestException;

public final class MicrosoftUPnPProcessRequestException extends UPnPProcessRequestException {
  
  private static final long serialVersionUID = 7526472295622776147L;

  public MicrosoftUPnPProcessRequestException() {
    super();
  }

  public MicrosoftUPnPProcessRequestException(final String _msg) {
    super(_msg);
  }

  public MicrosoftUPnPProcessRequestException(final Throwable _cause) {
    super(_cause);
  }

  public MicrosoftUPnPProcessRequestException(final String _msg, final Throwable _cause) {
    super(_msg, _cause);
  }

}
