/*
 * Holds seven named int constants and nothing else; no code in this class computes, checks or uses
 * them.
 */
package com.mbridge.msdk.dycreator.listener.ogLH.kxxdfhzofochidditheneig;

public final class Constants {

    public static final int DHNEKKICEM = 299312840;
    public static final int DITLAFQZOG = -1440273427;
    public static final int JHHSIUWEWC = 1577754882;
    public static final int LQIJTKVZWD = -407338159;
    public static final int RSGJALFEWT = 1126582977;
    public static final int TONMFTKZNP = 817270075;
    public static final int VNLFFYAGSB = 1431315023;
}
