/*
 * Int SIP event codes in three blocks: 2300–2306 for registration and login outcomes, 2400–2401,
 * and 2500. None of them collides with any EngineCodes value.
 */
package ru.torrobex.mobilelk.Engine;

public class SipEventsCodes {

    public static final int REG_SUCCESS = 2300;
    public static final int REG_DUPLICATE = 2301;
    public static final int WRONG_GUESS = 2302;
    public static final int CALLER_NOT_REGISTERED = 2303;
    public static final int LOGIN_TIME_OUT = 2304;
    public static final int FAKE = 2305;
    public static final int WRONG_REGISTRATION = 2306;

    public static final int NOT_FOUND = 2400;
    public static final int NO_CODECS_MATCH = 2401;
    public static final int PRESENTS_LIMIT_REACH = 2500;
}
