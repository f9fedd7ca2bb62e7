/*
 * Gathers values the app shares in one singleton object: string keys, three base image URLs, two
 * validation patterns, a shared activity list and integer error codes. Every member is an internal
 * val, so code in the module reads the same instances, created once when the object is first used.
 * ACTIVITIES is the only mutable state: its reference is fixed, but the list's contents change as
 * callers add or remove entries. The patterns and codes are plain values, and each caller decides
 * how to apply a pattern or report a code.
 */
package `in`.fendelix.util

import android.app.Activity

import java.util.ArrayList

object AppConstant{


    internal val USER_STATE = "user_state"
    internal val PREF_NAME = "com.lakshyaprime.prefs"
    internal val BASE_IMAGE_URL = "https://shop.example/panels/admin panel/images/"
    internal val BASE_CAT_IMAGE_URL = "http://shop.example/Shopping/Images/ProductCategory/"
    internal val BASE_PRODUCT_IMAGE_URL="http://192.168.2.127:8080/store.example/wwwroot/"

    internal val DEFAULT_VALUE = ""

    /**
     * The key's text, not its Kotlin name, identifies the entry. Changing a value such as ADDRESS,
     * stored as "Address", detaches it from anything written under the old text. No two keys here
     * share a value, and new keys should keep it that way.
     */
    internal val DEVICE_ID = "device_id"
    internal val USER_ID = "user_id"
    internal val NAME = "name"
    internal val EMAIL = "email"
    internal val MOBILE = "mobile"
    internal val PASSWORD = "password"
    internal val First_Name = "first_name"
    internal val Last_Name = "last_name"
    internal val BALANCE = "balance"
    internal val BOOSTER_AMOUNT = "booster_amount"
    internal val REFERRAL_AMOUNT = "refferal_amount"
    internal val ADDRESS = "Address"
    internal val PICTURE = "Picture"
    internal val DATE_OF_BIRTH = "date_of_birth"
    internal val PACKAGE_ID = "package_id"
    internal val MEMBER_TYPE_ID = "member_type_id"
    internal val LOGO = "company_logo"
    internal val IMEIid = "IMEI"
    internal val IPADDRESS = "IPADDRESS"
    internal val STATE_ID = "State_Id"
    internal val CITY_ID = "City_Id"
    internal val CITY_NAME = "City_NAME"
    internal val STATE_NAME = "STATE_NAME"
    internal val DISTRICT_NAME = "DISTRICT_NAME"
    internal val PINCODE = "PINCODE"
    internal val SUPPORT_NUMBER = "suport_number"
    internal val TXN_PASSWORD = "txn_password"

    internal val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"

    internal val REFFERAL_CODE = "referral_code"
    internal val IMAGE = "image"
    internal val ANDROID_ID = "Android_ID"
    internal val LOGGEDINFROM = "logged_in_from"
    internal val REFRESH_REQUIRED = "refresh"
    internal val CLIENT_TOKEN="CLIENT_TOKEN"


    internal val EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
    /**
     * Each lookahead needs at least one lowercase letter, one digit and one of the listed symbols
     * somewhere in the text. The rest requires at least six characters of any kind, with no upper
     * limit. The escaped dollar is the end anchor. For example, "abc1#d" passes, and "abcdef1"
     * fails because it has no symbol. No uppercase letter is required.
     */
    internal val PASSWORD_REGEX = "(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#?!@\$%^&*-]).{6,}\$"

    /**
     * Because the list lives in a singleton, any Activity added here stays referenced until it is
     * removed. The list is a plain ArrayList with no synchronisation, so it should be changed from
     * one thread only.
     */
    internal val ACTIVITIES:ArrayList<Activity> = ArrayList()

    /**
     * The codes run from 1001 to 1086, skipping 1008 and 1018 to 1021. Every value is distinct, so
     * a handler can switch on the number alone, and a new code should take an unused value.
     */
    internal val EMPTY_EMAIL_ERROR=1001
    internal val INVALID_EMAIL_ERROR=1002
    internal val EMPTY_PASSWORD_ERROR=1003
    internal val LOGIN_FAILURE=1004
    internal val EMPTY_FIRST_NAME_ERROR=1005
    internal val EMPTY_SURNAME_ERROR=1006
    internal val EMPTY_MOBILE_ERROR=1007

    internal val INTERNET_FAILURE=1009
    internal val EMPTY_FATHER_NAME_ERROR=1010
    internal val INVALID_MOBILE_ERROR=1011
    internal val EMPTY_REF_LIST_ERROR=1012
    internal val EMPTY_ACCOUNT_HOLDER_NAME_ERROR=1013
    internal val REF1_REF2_MATCH_ERROR=1014
    internal val EMPTY_PAYMENT_ERROR=1015
    internal val UNSUFFICIENT_AMOUNT_ERROR=1016
    internal val EMPTY_OTP_ERROR=1017

    internal val EMPTY_CONFIRM_PASSWORD_ERROR=1022
    internal val REG_NO_MATCH_PASSWROD=1023
    internal val TERM_CHECK_ERROR=1024
    internal val AMOUNT_LESS_THAN_10_MESSAGE=1025
    internal val AMOUNT_ZERO_ERROR=1026
    internal val CIRCLE_ERROR=1027
    internal val EMPTY_SUBSCRIBER_ID=1028
    internal val INVALID_SUBSCRIBER_ID_ERROR=1029
    internal val INVALID_ACCOUNT_ERROR=1030
    internal val INVALID_LANDLINE_ERROR=1031
    internal val INVALID_CONSUMER_NUMBER_ERROR=1032
    internal val INVALID_BILL_GROUP_ERROR=1033
    internal val INVALID_POLICY_ERROR=1034
    internal val INVALID_DOB_ERROR=1035
    /**
     * EMPTY_CONFIRM_PASSWORD (1038) is a different code from EMPTY_CONFIRM_PASSWORD_ERROR (1022),
     * so a check for one will not match the other.
     */
    internal val EMPTY_OLD_PASSWORD=1036
    internal val EMPTY_NEW_PASSWORD=1037
    internal val EMPTY_CONFIRM_PASSWORD=1038
    internal val NO_MATCH_PASSWROD=1039
    internal val EMPTY_SPONSER_ID=1040
    internal val EMPTY_NAME_ERROR_MESSAGE=1041
    internal val EMPTY_ADDRESS_ERROR_MESSAGE=1042
    internal val EMPTY_CITY_ERROR_MESSAGE=1043
    internal val EMPTY_STATE_ERROR_MESSAGE=1044
    internal val EMPTY_DISTRICT_ERROR_MESSAGE=1045
    internal val EMPTY_PINCODE_ERROR_MESSAGE=1046
    internal val EMPTY_PACKAGE_ERROR_MESSAGE=1047
    internal val EMPTY_PAN_ERROR_MESSAGE=1048
    internal val EMPTY_AADHAR_ERROR_MESSAGE=1049
    internal val EMPTY_GENDER_ERROR_MESSAGE=1050
    internal val ACC_CONFIRM_ACC_MATCH_ERROR_MESSAGE=1051
    internal val EMPTY_PAYMENT_ERROR_MESSAGE=1052
    internal val EMPTY_CHEQUE_ERROR_MESSAGE=1053
    internal val EMPTY_BANK_ERROR_MESSAGE=1054
    internal val EMPTY_CHEQUE_DATE_ERROR_MESSAGE=1055
    internal val EMPTY_FROM_DATE_ERROR_MESSAGE=1056
    internal val EMPTY_TO_DATE_ERROR_MESSAGE=1057
    internal val EMPTY_CARE_OF_ERROR_MESSAGE=1058
    internal val EMPTY_ACCOUNT_NO_ERROR_MESSAGE=1059
    internal val EMPTY_IFSC_ERROR_MESSAGE=1060
    internal val EMPTY_BRANCH_ERROR_MESSAGE=1061
    internal val EMPTY_NOMINEE_NAME_ERROR_MESSAGE=1062
    internal val EMPTY_NOMINEE_RELATION_ERROR_MESSAGE=1063
    internal val EMPTY_NOMINEE_DOB_ERROR_MESSAGE=1064
    internal val EMPTY_NOMINEE_AGE_ERROR_MESSAGE=1065
    internal val EMPTY_WALLET_ERROR_MESSAGE=1066
    internal val EMPTY_TO_MEMBER_ERROR_MESSAGE=1067
    internal val EMPTY_LANDMARK_ERROR_MESSAGE=1068
    internal val REMARK_MODE_ERROR=1069
    internal val EMPTY_COMPANY_ERROR_MESSAGE=1070
    internal val EMPTY_OUTLET_NAME_ERROR_MESSAGE=1071
    internal val EMPTY_BENEFICIARY_NAME_ERROR_MESSAGE=1072
    internal val EMPTY_CONFIRM_AMOUNT_ERROR=1073
    internal val EMPTY_TOTAL_PAY_AMOUNT_ERROR=1074
    internal val NO_MATCH_AMOUNT_AND_CONFIRM_AMOUNT_PASSWROD=1075
    /**
     * EMPTY_STATE_ERROR and EMPTY_CITY_ERROR (1076, 1077) are separate from
     * EMPTY_STATE_ERROR_MESSAGE and EMPTY_CITY_ERROR_MESSAGE (1044, 1043). Code that handles one
     * pair does not catch the other.
     */
    internal val EMPTY_STATE_ERROR=1076
    internal val EMPTY_CITY_ERROR=1077
    internal val EMPTY_ADDRESS1_ERROR=1078
    internal val EMPTY_ZIP_ERROR=1079
    internal val EMPTY_PRODUCT_ERROR_MESSAGE=1080
    internal val EMPTY_DELIVER_BY_ERROR_MESSAGE=1081
    internal val EMPTY_QTY_ERROR_MESSAGE=1082
    internal val EMPTY_BASE_64_MESSAGE=1083
    internal val EMPTY_ACCOUNT_TYPE_ERROR_MESSAGE=1084
    internal val EMPTY_DOC_TYPE_ERROR_MESSAGE=1085
    internal val EMPTY_DOC_ERROR_MESSAGE=1086


}
