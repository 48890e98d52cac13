/*
 * A string constant for each statistics event, grouped by screen or feature and kept in
 * alphabetical order by name. Each value is its constant name in lower case, for example
 * LOGIN_EVENT_CLICK is login_event_click. The value, not the name, is the event recorded, so
 * renaming a constant is harmless, but changing a value starts a new event series.
 */
package com.baidu.youxi.assistant.config;

/**
 * 统计事件 id（StatService.onEvent 的事件名）
 */
public class EventId {

    public static final String ABOUT_EVENT_CLICK = "about_event_click";
    /**
     * The custom service ids come as a click, confirm and cancel set.
     */
    public static final String CUSTOM_SERVICE_EVENT_CANCEL = "custom_service_event_cancel";
    public static final String CUSTOM_SERVICE_EVENT_CLICK = "custom_service_event_click";
    public static final String CUSTOM_SERVICE_EVENT_CONFIRM = "custom_service_event_confirm";
    /**
     * The forget password ids pair a call confirm with a call cancel, plus a click.
     */
    public static final String FORGET_PASS_EVENT_CALL_CANCEL = "forget_pass_event_call_cancel";
    public static final String FORGET_PASS_EVENT_CALL_CONFIRM = "forget_pass_event_call_confirm";
    public static final String FORGET_PASS_EVENT_CLICK = "forget_pass_event_click";
    /**
     * Login has click, login, success and failure ids; register, further down, uses the same
     * shape.
     */
    public static final String LOGIN_EVENT_CLICK = "login_event_click";
    public static final String LOGIN_EVENT_FAILURE = "login_event_failure";
    public static final String LOGIN_EVENT_LOGIN = "login_event_login";
    public static final String LOGIN_EVENT_SUCCESS = "login_event_success";
    /**
     * The login lock ids include cancel and confirm plus locked and unlocked outcomes.
     */
    public static final String LOGIN_LOCK_EVENT_CANCEL = "login_lock_event_cancel";
    public static final String LOGIN_LOCK_EVENT_CLICK = "login_lock_event_click";
    public static final String LOGIN_LOCK_EVENT_CONFIRM = "login_lock_event_confirm";
    public static final String LOGIN_LOCK_EVENT_LOCKED = "login_lock_event_locked";
    public static final String LOGIN_LOCK_EVENT_UNLOCKED = "login_lock_event_unlocked";
    /**
     * Logout is tracked separately for the main screen and for the self center, each source having
     * its own cancel and confirm.
     */
    public static final String LOGOUT_EVENT_FROM_MAIN = "logout_event_from_main";
    public static final String LOGOUT_EVENT_FROM_SELF_CENTER = "logout_event_from_self_center";
    public static final String LOGOUT_EVENT_MAIN_CANCEL = "logout_event_main_cancel";
    public static final String LOGOUT_EVENT_MAIN_CONFIRM = "logout_event_main_confirm";
    public static final String LOGOUT_EVENT_SELF_CENTER_CANCEL = "logout_event_self_center_cancel";
    public static final String LOGOUT_EVENT_SELF_CENTER_CONFIRM = "logout_event_self_center_confirm";
    /**
     * The message ids include two distinct click ids and a delete with its cancel and confirm.
     */
    public static final String MESSAGE_EVENT_CLICK_1 = "message_event_click_1";
    public static final String MESSAGE_EVENT_CLICK_2 = "message_event_click_2";
    public static final String MESSAGE_EVENT_DELETE = "message_event_delete";
    public static final String MESSAGE_EVENT_DELETE_CANCEL = "message_event_delete_cancel";
    public static final String MESSAGE_EVENT_DELETE_CONFIRM = "message_event_delete_confirm";
    public static final String MESSAGE_SET_EVENT_CLICK = "message_set_event_click";
    /**
     * The message settings come as on and off pairs for four switches: receive, sound, time and
     * vibrate.
     */
    public static final String MESSAGE_SET_EVENT_RECEIVE_OFF = "message_set_event_receive_off";
    public static final String MESSAGE_SET_EVENT_RECEIVE_ON = "message_set_event_receive_on";
    public static final String MESSAGE_SET_EVENT_SOUND_OFF = "message_set_event_sound_off";
    public static final String MESSAGE_SET_EVENT_SOUND_ON = "message_set_event_sound_on";
    public static final String MESSAGE_SET_EVENT_TIME_OFF = "message_set_event_time_off";
    public static final String MESSAGE_SET_EVENT_TIME_ON = "message_set_event_time_on";
    public static final String MESSAGE_SET_EVENT_VIBRATE_OFF = "message_set_event_vibrate_off";
    public static final String MESSAGE_SET_EVENT_VIBRATE_ON = "message_set_event_vibrate_on";
    public static final String REGISTER_EVENT_CLICK = "register_event_click";
    public static final String REGISTER_EVENT_FAILURE = "register_event_failure";
    public static final String REGISTER_EVENT_REGISTER = "register_event_register";
    public static final String REGISTER_EVENT_SUCCESS = "register_event_success";
    /**
     * The scan QR ids are click, login, login cancel, login confirm, login failure, login success,
     * and other.
     */
    public static final String SCAN_QR_EVENT_CLICK = "scan_qr_event_click";
    public static final String SCAN_QR_EVENT_LOGIN = "scan_qr_event_login";
    public static final String SCAN_QR_EVENT_LOGIN_CANCEL = "scan_qr_event_login_cancel";
    public static final String SCAN_QR_EVENT_LOGIN_CONFIRM = "scan_qr_event_login_confirm";
    public static final String SCAN_QR_EVENT_LOGIN_FAILURE = "scan_qr_event_login_failure";
    public static final String SCAN_QR_EVENT_LOGIN_SUCCESS = "scan_qr_event_login_success";
    public static final String SCAN_QR_EVENT_OTHER = "scan_qr_event_other";
    public static final String SELF_CENTER_EVENT_CLICK = "self_center_event_click";
    public static final String SEND_SMS_EVENT_FAILURE = "send_sms_event_failure";
    public static final String SEND_SMS_EVENT_SUCCESS = "send_sms_event_success";
    /**
     * One share id per target: qq, qzone, wx circle and wx friend.
     */
    public static final String SHARE_EVENT_QQ = "share_event_qq";
    public static final String SHARE_EVENT_QZONE = "share_event_qzone";
    public static final String SHARE_EVENT_WX_CIRCLE = "share_event_wx_circle";
    public static final String SHARE_EVENT_WX_FRIEND = "share_event_wx_friend";
    /**
     * The mobile, nick name and portrait ids each have click, success and failure; portrait also
     * separates album and camera as sources.
     */
    public static final String UPDATE_MOBILE_EVENT_CLICK = "update_mobile_event_click";
    public static final String UPDATE_MOBILE_EVENT_FAILURE = "update_mobile_event_failure";
    public static final String UPDATE_MOBILE_EVENT_SUCCESS = "update_mobile_event_success";
    public static final String UPDATE_NICK_NAME_EVENT_CLICK = "update_nick_name_event_click";
    public static final String UPDATE_NICK_NAME_EVENT_FAILURE = "update_nick_name_event_failure";
    public static final String UPDATE_NICK_NAME_EVENT_SUCCESS = "update_nick_name_event_success";
    public static final String UPLOAD_PORTRIT_EVENT_BY_ALBUM = "upload_portrit_event_by_album";
    public static final String UPLOAD_PORTRIT_EVENT_BY_CAMERA = "upload_portrit_event_by_camera";
    public static final String UPLOAD_PORTRIT_EVENT_CLICK = "upload_portrit_event_click";
    public static final String UPLOAD_PORTRIT_EVENT_FAILURE = "upload_portrit_event_failure";
    public static final String UPLOAD_PORTRIT_EVENT_SUCCESS = "upload_portrit_event_success";
    /**
     * The version update ids are click, confirm and cancel.
     */
    public static final String VERSION_UPDATE_EVENT_CANCEL = "version_update_event_cancel";
    public static final String VERSION_UPDATE_EVENT_CLICK = "version_update_event_click";
    public static final String VERSION_UPDATE_EVENT_CONFIRM = "version_update_event_confirm";
}
