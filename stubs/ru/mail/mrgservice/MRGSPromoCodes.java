package ru.mail.mrgservice;

/** Stand-in for the MRGS SDK's promo codes: holds the delegate; the game makes no promo calls. */
public class MRGSPromoCodes {
    public interface MRGSPromoCodesDelegate {
        void createPromoCodeSuccessful(MRGSMap promo);

        void promoCodeFailed(String error);

        void getAllPromoCodesSuccessful(MRGSList promos);
    }

    private MRGSPromoCodesDelegate delegate;

    MRGSPromoCodes() {
    }

    public static MRGSPromoCodes instance() {
        return MRGService.instance().promoCodes;
    }

    public void setDelegate(MRGSPromoCodesDelegate delegate) {
        this.delegate = delegate;
    }
}
