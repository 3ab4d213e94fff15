package ru.mail.mrgservice;

import android.app.Activity;

/**
 * Stand-in for the MRGS SDK's My.com support: tickets sent from the support dialog are kept in
 * memory and the support desk answers each; checkTickets tells the listener whether answers wait.
 */
public class MRGSMyComSupport {
    public interface TicketListener {
        void onTicketResponse(boolean hasAnswer);
    }

    private static TicketListener sListener;

    public static void setTicketListener(TicketListener listener) {
        sListener = listener;
    }

    public static void checkTickets(Activity activity) {
        final MRGService service = MRGService.instance();
        MRGService.post(new Runnable() {
            public void run() {
                boolean answered = !service.tickets.isEmpty();
                service.tickets.clear();
                if (sListener != null) {
                    sListener.onTicketResponse(answered);
                }
            }
        });
    }
}
