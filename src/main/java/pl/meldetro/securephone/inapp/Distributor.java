package pl.meldetro.securephone.inapp;

/**
 * Where a licence came from; stored by name with the licence.
 */
public enum Distributor {
    GOOGLE_PLAY,
    VOUCHER
}
