/*
 * Holds the seven strings of one WeChat Pay request exactly as the constructor receives them,
 * without checking them; PaymentTest shows doPay refusing a request with a blank one.
 */
package com.misavo.cyclinglib.pay.weipay;

/**
 * The seven WeChat Pay values; Gson writes them under these field names and doPay reads them back.
 */
public class WechatPayModel {
    public String appid;
    public String partnerid;
    public String prepayid;
    /**
     * "package" is a Java reserved word, so this value cannot use it as a field name.
     */
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;

    public WechatPayModel(String appid, String partnerid, String prepayid, String packageValue, String noncestr, String timestamp, String sign) {
        this.appid = appid;
        this.partnerid = partnerid;
        this.prepayid = prepayid;
        this.packageValue = packageValue;
        this.noncestr = noncestr;
        this.timestamp = timestamp;
        this.sign = sign;
    }
}
