package hello.talksg.util;

public class ErrorCode {
    public static final int ERR_OK                  = 0;
    public static final int ERR_UNKNOWN             = 1;
    public static final int ERR_MISS_PARAM          = 2;    /* Something is missing */
    public static final int ERR_INVALID_PARAM       = 3;    /* Something is incorrect */

    public static final int ERR_REGISTERED          = 25;   /* User registered to a group */

    public static final int ERR_OTP_WRONG           = 50;   /* Incorrect OTP */
    public static final int ERR_OTP_EXPIRED         = 51;   /* Expired OTP */
    public static final int ERR_SUBID_PRIMARY       = 52;   /* The subdid is the primary */

    public static final int ERR_DI_MISMATCH         = 75;   /* Device identifier mismatch */
    public static final int ERR_SUBID_MISMATCH      = 76;   /* Subscriber id mismatch */
    public static final int ERR_USER_MISSING        = 77;   /* User is missing */
    public static final int ERR_INVALID_PIN         = 100;  /* Invalid pin */
    public static final int ERR_EXISTING_ORG        = 101;
    public static final int ERR_PIN_EXPIRED         = 102;  /* Invalid pin to join org */
    public static final int ERR_EXISTING_GRP        = 103;
}
