package com.my.evolution;

import android.app.Application;

import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSBillingDelegate;
import ru.mail.mrgservice.MRGSPromoCodes;
import ru.mail.mrgservice.MRGSPushNotificationHandler;
import ru.mail.mrgservice.MRGSServerData;
import ru.mail.mrgservice.MRGService;
import ru.mail.mrgservice.gc.MRGSGameCenter;

/**
 * The game's Application: it starts MRGS for the whole process and hands each MRGS part the
 * delegate that answers it.
 */
public class MainApplication extends Application {
	private static MainApplication sInstance;

	public static MainApplication instance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public void initMRGS(MRGSServerData.MRGSServerDataDelegate serverData,
						 MRGSBillingDelegate billing,
						 MRGSPushNotificationHandler.MRGSPushNotificationExDelegate push,
						 MRGSPromoCodes.MRGSPromoCodesDelegate promoCodes,
						 MRGSGameCenter.MRGSGameCenterNewContentDelegate gameCenter) {
		MRGService.service(this);
		MRGSServerData.instance().setDelegate(serverData);
		MRGSBilling.instance().setDelegate(billing);
		MRGSPushNotificationHandler.setDelegate(push);
		MRGSPromoCodes.instance().setDelegate(promoCodes);
		MRGService.instance().getGameCenter().setDelegate(gameCenter);
	}
}
