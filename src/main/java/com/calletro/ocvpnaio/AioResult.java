/*
 * Carries a backend answer: an error code and message plus the account fields it returns, where an
 * errCode of zero means success.
 */
package com.calletro.ocvpnaio;

public class AioResult {
    public int errCode;
    public String errMsg;
    public String userName;
    public String userPass;
    public String email;
    public String autoGenedFlag;

    public boolean isSuccess() {
        return errCode == 0;
    }
}
