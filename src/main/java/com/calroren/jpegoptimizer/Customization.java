package com.calroren.jpegoptimizer;

/**
 * Values that differ between the free and the paid build.
 */
public class Customization
{
    /**
     * Store page of the paid, ad-free version.
     */
    static final String appMarketAddressPro = "market://details?id=com.calroren.jpegoptimizer.pro";
}
