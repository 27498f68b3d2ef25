package com.landeza.stmdfublue;

/**
 * Coupon check for free uploads. Genuine coupons are issued by the vendor's site for this
 * install's app id under a scheme that is not available here, so no coupon can be told apart from
 * a made-up one: every coupon is refused and the purchase check stays in force.
 */
public class CCouponManager {

    public static final int ERROR_INCORRECT_FORMAT = 1;
    public static final int ERROR_INCORRECT_COUPON = 2;

    private static CCouponManager sCouponManager = null;
    private int mErrorCode = 0;

    public static CCouponManager getInstance(){
        if(sCouponManager == null){
            sCouponManager = new CCouponManager();
        }
        return sCouponManager;
    }

    /**
     * Always false; getErrorCode then tells a malformed coupon (not exactly 8 hex digits) from a
     * well-formed one.
     */
    public boolean applyCoupon(String coupon){
        if(coupon.matches("[0-9A-Fa-f]{8}")){
            mErrorCode = ERROR_INCORRECT_COUPON;
        }else{
            mErrorCode = ERROR_INCORRECT_FORMAT;
        }
        return false;
    }

    public int getErrorCode(){
        return mErrorCode;
    }
}
