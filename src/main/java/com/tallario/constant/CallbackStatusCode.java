/*
 * Holds the numeric status codes sent as "code" in JS callbacks: 500 for general errors, 99xx and
 * 100xx for setup, option, permission and call failures, and 200xx and 201xx for call progress
 * events. The fields are public and static but not final, so code elsewhere reads them as plain
 * static values.
 */
package com.tallario.constant;

public class CallbackStatusCode {

    /**
     * 异常
     */
    public static int ERROR = 500;


    /**
     * SDK初始化失败
     */
    public static int SDK_ERROR = 9901;

    /**
     * wsURL错误
     */
    public static int WSURL_ERROR = 10001;

    /**
     * token错误
     */
    public static int TOKEN_INVALID = 10002;

    /**
     * IM连接失败
     */
    public static int CONNECT_ERROR = 10003;

    /**
     * 参数错误
     */
    public static int OPTIONS_ERROR = 10004;

    /**
     * 拒接电话
     */
    public static int CALL_REJECT = 10005;

    /**
     * 电话异常挂断
     */
    public static int EXCEPTION_HANG_UP = 10006;

    /**
     * 权限不足
     */
    public static int PERMISSION_DENIED = 10007;


    /**
     * 开始通话
     */
    public static int START_TALKING = 20001;

    /**
     * 正常挂断
     */
    public static int HANG_UP = 20002;

    /**
     * 多人会议,房间内没人时挂断
     */
    public static int ROOM_NO_PERSON_HANG_UP = 20003;

    /**
     * 多人会议,海报转发
     */
    public static int MEET_FORWARD_POSTER = 20051;


    /**
     * 外部调用,邀请方回调,被邀请方已接受邀请
     */
    public static int INVITE = 20101;
}
