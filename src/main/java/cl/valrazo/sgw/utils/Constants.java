/*
 * Collects fixed String values that name gateway operations, in two groups by naming style, plus a
 * separate Debit label. Each value is a public static field read directly by name, so its exact
 * text and case are what callers get. None of them is computed.
 */
package cl.valrazo.sgw.utils;

public class Constants {

    public static String GET_SUBSCRIBER_SERVICE = "GetSubscriber";
    public static String CREATE_SUBSCRIBER_SERVICE = "CreateSubscriber";
    public static String DELETE_SUBSCRIBER_SERVICE = "DeleteSubscriber";
    public static String CREATE_VOUCHERS_SERVICE = "CreateVouchers";
    public static String RESET_VOUCHERS_SERVICE = "resetVoucherDefault";
    public static String DELETE_VOUCHER_SERVICE = "DeleteVoucher";
    public static String MODIFY_SERVICE = "ModifyService";
    public static String GET_VOUCHERS_MAPPING_SERVICE = "GetVocuhersMapping";

    /**
     * Second group: these values begin in lower case, whereas the values in the first group begin
     * upper-case, except resetVoucherDefault.
     */
    public static String GET_SUBSCRIBER_FULL_SERVICE = "getSubscriberFull";
    public static String CREATE_SUBSCRIBER_WITH_SERVICE = "createSubscriberService";
    public static String GET_SUBSCRIBER_FAMILY_SERVICE = "getSubscriberFamily";
    public static String MODIFY_AVP_SUBSCRIBER_SERVICE = "modifyAVPSubscriber";
    public static String ADD_SERVICE_SERVICE = "addService";
    public static String DELETE_SERVICE_SERVICE = "deleteService";
    public static String CREATE_BALANCE_SERVICE = "createBalance";
    public static String DELETE_BALANCE_QUOTA_SERVICE = "deleteBalanceQuota";
    public static String DELETE_QUOTA_SERVICE = "deleteQuota";
    public static String UPDATE_SERVICE_SERVICE = "updateService";
    public static String CHANGE_NUMBER_SERVICE = "changeNumber";
    public static String GATEWAY_SERVICE = "gatewayService";


    /**
     * Kept apart from both operation groups; it is the only field whose value is a single plain
     * word.
     */
    public static String DEBIT = "Debit";

}
