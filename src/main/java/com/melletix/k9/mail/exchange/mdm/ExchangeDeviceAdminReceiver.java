/*
 * Receives device admin events. It passes a disable to the manager before the default handling,
 * and supplies the warning text the system shows when the user asks to disable admin.
 */
package com.melletix.k9.mail.exchange.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import pl.meldetro.securemail.R;

public class ExchangeDeviceAdminReceiver extends DeviceAdminReceiver {
  @Override
  public void onDisabled(Context context, Intent intent) {
    ExchangeDeviceAdminManager.onAdminDisabled(context);
    super.onDisabled(context, intent);
  }

  @Override
  public CharSequence onDisableRequested(Context context, Intent intent) {
    return context.getResources().getString(R.string.exchange_mdm_on_disable_requested_info);
  }
}
