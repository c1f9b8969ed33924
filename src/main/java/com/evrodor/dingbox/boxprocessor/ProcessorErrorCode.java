/*
 * Collects the numeric error codes that processors pass to their listeners' onFail, grouped in
 * hundreds per processor. Examples are 20x for box-status checks, 30x for token checks and 40x for
 * box-info sync. It also holds 11–16 for box command failures and a converter from command states
 * to those codes. Across all groups no value repeats, so a code alone identifies its constant.
 */
package com.evrodor.dingbox.boxprocessor;

/**
 * Holds only static constants and one static method; nothing in it carries state.
 */
public class ProcessorErrorCode {

    //BindActiveDeviceProcessor中得错误状态码
    public static final int ERRORCODE_BINDACTIVEDEVICE_GETTOKEN = 101;
    /**
     * Bind codes run 101–109, after which the numbering changes pattern.
     */
    public static final int ERRORCODE_BINDACTIVEDEVICE_CONNECTFAIL = 102;
    public static final int ERRORCODE_BINDACTIVEDEVICE_SETNOTIFYFAIL = 103;
    public static final int ERRORCODE_BINDACTIVEDEVICE_GETBOXINFOFAIL = 104;
    public static final int ERRORCODE_BINDACTIVEDEVICE_BINDBOXFAIL = 105;
    public static final int ERRORCODE_BINDACTIVEDEVICE_BINDBOXREMOTEFAIL = 106;
    public static final int ERRORCODE_BINDACTIVEDEVICE_UPDATELOCALBOXDBFAIL = 107;
    public static final int ERRORCODE_BINDACTIVEDEVICE_BTCLOSE = 108;
    public static final int ERRORCODE_BINDACTIVEDEVICE_NOTFOUNDDEVICE = 109;
    /**
     * Uses 1010 rather than 110, so this group shares the 10xx range with SyncRecord (1001–1006)
     * and the Rx code (1007) without colliding.
     */
    public static final int ERRORCODE_BINDACTIVEDEVICE_UNKNOW = 1010;
    public static final int ERRORCODE_SCAN_BOX_ERROR = 1011;

    public static final int ERRORCODE_BINDACTIVEDEVICE_FORCE_UPDATE = 1012;


    //CheckBoxStatusProcessor中得状态码 20x
    public static final int ERRORCODE_CHECKBOXSTATUS_GETDEVICESTATUSFAIL = 201;
    /**
     * These are the codes CheckBoxStatusProcessor passes: 201 for request errors, 202 for non-zero
     * server codes and 203 for an empty device list.
     */
    public static final int ERRORCODE_CHECKBOXSTATUS_SERVICEERROR = 202;
    public static final int ERRORCODE_CHECKBOXSTATUS_NODEVICE = 203;

    //ERRORCODE_SYNCBOXINFO 40x
    public static final int ERRORCODE_SYNCBOXINFO_NONET = 401;
    public static final int ERRORCODE_SYNCBOXINFO_NOREPONSE = 402;
    public static final int ERRORCODE_SYNCBOXINFO_NODEVICE = 403;
    public static final int ERRORCODE_SYNCBOXINFO_UNKNOW = 404;
    public static final int ERRORCODE_SYNCBOXINFO_BOXSET_FAIL = 405;
    public static final int ERRORCODE_SYNCBOXINFO_PLAN_FAIL = 406;
    public static final int ERRORCODE_SYNCBOXINFO_RECORD_FAIL = 407;
    public static final int ERRORCODE_SYNCBOXINFO_FAIL = 408;


    //CHECKTOKEN_ 30x
    public static final int ERRORCODE_CHECKTOKEN_NORESPONSE = 301;
    /**
     * CheckTokenProcessor's failure paths pass 301, 303 and 304 with subCode 0, though a
     * DingException's own codes can replace them.
     */
    public static final int ERRORCODE_CHECKTOKEN_GETCACHEBOXS = 302;
    public static final int ERRORCODE_CHECKTOKEN_NONET = 303;
    public static final int ERRORCODE_CHECKTOKEN_UNKNOW = 304;

    //SyncRecord 100x
    public static final int ERRORCODE_SYNCRECORD_LOCALSYNCFAIL = 1001;
    /**
     * These names spell SYNCREOCRD, while 1001 uses SYNCRECORD; callers must use each name as
     * spelled.
     */
    public static final int ERRORCODE_SYNCREOCRD_INSERTDBERROR = 1002;
    public static final int ERRORCODE_SYNCREOCRD_UPDATESERVICEDATA = 1003;
    public static final int ERRORCODE_SYNCREOCRD_UPDATELOCALDBFAIL = 1004;
    public static final int ERRORCODE_SYNCREOCRD_CLEARBOXRECORDSFAIL = 1005;
    public static final int ERRORCODE_SYNCREOCRD_NODATA = 1006;

    //rx错误码
    public static final int ERRORCODE_RXJAVA_ERROR = 1007;

    //顶操作返回码
    public static final int ERRORCODE_COMMAND_BOXBUSY = 11;
    /**
     * Codes 11–16 are the results of getCommandErrorCode, but they are not in command-state order:
     * state 9 maps to 12, for example.
     */
    public static final int ERRORCODE_COMMAND_TIMEOUT = 12;
    public static final int ERRORCODE_COMMAND_NOCONNECT = 13;
    public static final int ERRORCODE_COMMAND_SENDFAIL = 14;
    public static final int ERRORCODE_COMMAND_DATAERROR = 15;
    public static final int ERRORCODE_COMMAND_UNKNOW = 16;

    //SendAudioProcessor 90x
    public static final int ERRORCODE_SENDAUDIO_NOTIFYFAIL = 901;
    public static final int ERRORCODE_SENDAUDIO_CLEARAUDIOFAIL = 902;
    public static final int ERRORCODE_SENDAUDIO_SENDFAIL = 903;
    public static final int ERRORCODE_SENDAUDIO_UNKNOW = 904;

    //sendplanprocessor 60x
    public static final int ERRORCODE_SENDPLAN_DEVICEDISCONNECT = 601;
    public static final int ERRORCODE_SENDPLAN_SENDTODEVICEFAIL = 602;
    public static final int ERRORCODE_SENDPLAN_LOCALINSERTDB = 603;
    public static final int ERRORCDOE_SENDPLAN_UPLOADSERVICEFAIL = 604;

    //stopplanprocessor 70x
    public static final int ERRORCODE_STOPPLAN_NONET = 701;
    public static final int ERRORCODE_STOPPLAN_DEVICECONNECT = 702;
    public static final int ERRORCODE_STOPPLAN_STOPREMOTEFAIL = 703;
    public static final int ERRORCODE_STOPPLAN_UPDATELOCALDB = 704;

    //ResetBoxStatusProcessor 50x
    public static final int ERRORCODE_RESETBOXSTATUS_HASBINDED = 501;
    public static final int ERRORCODE_RESETBOXSTATUS_UNKNOW = 502;
    public static final int ERRORCODE_RESETBOXSTATUS_NOBINDRECORD = 503;
    public static final int ERRORCODE_RESETBOXSTATUS_NOTOKEN = 504;
    public static final int ERRORCODE_RESETBOXSTATUS_NORESPONSE = 505;
    public static final int ERRORCODE_RESETBOXSTATUS_LOCALUNBINDFAIL = 506;
    public static final int ERRORCODE_RESETBOXSTATUS_NOCONNECT = 507;
    public static final int ERRORCODE_RESETBOXSTATUS_NOTIFYFAIL = 508;

    /**
     * The unbind group has no heading comment and occupies 801–806.
     */
    public static final int ERRORCODE_UNBINDBOX_REMOTEFAIL = 801;
    public static final int ERRORCODE_UNBINDBOX_LOCALDEVICEFAIL = 802;
    public static final int ERRORCODE_UNBINDBOX_DELLOCALBOXINFO = 803;
    public static final int ERRORCODE_UNBINDBOX_GETUNBINDBOXTOKEN = 804;
    public static final int ERRORCODE_UNBINDBOX_CLEARLOCALDATA = 805;
    public static final int ERRORCODE_UNBINDBOX_UNKNOW = 806;

    //顶操作返回码，蓝牙命令状态转换为错误码，未知状态返回0
    public static int getCommandErrorCode(int commandState) {
        // 0 is returned for any state outside 5–10; no constant here has that value, so callers
        // can test for 0 to detect an unmapped state.
        int errCode = 0;
        // For example, 5 gives 15 (DATAERROR), 6 gives 11 (BOXBUSY) and 10 gives 16 (UNKNOW),
        // while 4 or 11 fall to default and give 0.
        switch (commandState) {
            case 5:
                errCode = ERRORCODE_COMMAND_DATAERROR;
                break;
            case 6:
                errCode = ERRORCODE_COMMAND_BOXBUSY;
                break;
            case 7:
                errCode = ERRORCODE_COMMAND_NOCONNECT;
                break;
            case 8:
                errCode = ERRORCODE_COMMAND_SENDFAIL;
                break;
            case 9:
                errCode = ERRORCODE_COMMAND_TIMEOUT;
                break;
            case 10:
                errCode = ERRORCODE_COMMAND_UNKNOW;
                break;
            default:
                break;
        }
        return errCode;
    }
}
