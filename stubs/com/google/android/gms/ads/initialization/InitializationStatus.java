// Stand-in for Google Mobile Ads' InitializationStatus: the stand-in has no mediation adapters,
// so there is nothing to report beyond initialization having finished.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
