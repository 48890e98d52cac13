// Stand-in for the maker's account sign-in SDK (not that SDK): result of a phone registration.
package com.baidu.sapi2.model;

public class PhoneRegResponse {
    /** Session token of the new account: "SAPI-" + phone, which the API server stand-in accepts. */
    public String mBduss;
}
