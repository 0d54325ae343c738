/*
 * Runnable that writes a folder's status, last-checked time and last-push time through the
 * folder's setters, in that order. A MessagingException from any setter is printed, and the
 * setters after it are skipped.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.mail.MessagingException;

class EasLocalTasksFolder$3 implements Runnable {
  final  EasLocalTasksFolder folder;
    final String status;
    final long lastPush;
      final long lastChecked;
        EasLocalTasksFolder$3(EasLocalTasksFolder thisfolder, String statusc, long lastcheck, long  lastpush) {
      folder = thisfolder;
      status =statusc;
      lastChecked = lastcheck;
      lastPush = lastpush;
    }

  @Override
  public void run() {
      try {
				  folder.setStatus(status);
          folder.setLastChecked(lastChecked);
				  folder.setLastPush(lastPush);
			  } catch (MessagingException e) {
				  e.printStackTrace();
			  }
  }
}
