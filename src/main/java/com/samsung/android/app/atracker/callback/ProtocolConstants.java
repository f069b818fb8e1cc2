/*
 * Holds fixed byte payloads plus a table of op codes and a table of command names for the
 * protocol, all as public static constants.
 */
package com.samsung.android.app.atracker.callback;

public class ProtocolConstants {
    public static final byte[] versionTagA = {1, 65, 78, 57, 48, 48, 0};
    public static final byte[] timeSyncPayload = {4, 0, 0, 0, 0, 90, 0};
    /**
     * Starts with the same seven bytes as versionTagA and adds five more.
     */
    public static final byte[] versionTagB = {1, 65, 78, 57, 48, 48, 0, 48, 46, 48, 49, 0};
    /**
     * Same bytes as the first five of timeSyncPayload.
     */
    public static final byte[] resetPayload = {4, 0, 0, 0, 0};

    /**
     * Holds 31 codes that are not in ascending order (0x80 comes after 0x9A), so a lookup has to
     * scan the array rather than binary-search it.
     */
    public static final int[] opCodes = {
            0x01,
            0x02,
            0x03,
            0x04,
            0x05,
            0x06,
            0x07,
            0x0A,
            0x0F,
            0x10,
            0x11,
            0x12,
            0x14,
            0x1A,
            0x20,
            0x2A,
            0x81,
            0x82,
            0x83,
            0x84,
            0x85,
            0x8A,
            0x8B,
            0x8C,
            0x8D,
            0x8E,
            0x8F,
            0x90,
            0x91,
            0x9A,
            0x80
    };

    /**
     * Holds 31 names, the same count as opCodes.
     */
    public static final String[] commandNames = {
            "Req_pedo_streaming",
            "Req_current_data",
            "Req_sync_data",
            "Req_reset_device",
            "Req_find_mydevice",
            "Req_noti_event",
            "Req_loss_alert",
            "Req_information",
            "Req_goal_achieve",
            "Set_time",
            "Set_user_profile",
            "Set_goal",
            "Set_private_info",
            "Chk_private_info",
            "Res_general_app",
            "Noti_sync_complete",
            "Res_pedo_streaming",
            "Res_pedo_current",
            "Res_pedo_sync",
            "Res_sleep_sync",
            "Res_private_info",
            "Res_cur_mode",
            "Res_batt_info",
            "Res_ver_info",
            "Res_goal",
            "Res_time",
            "Res_user_profile",
            "Req_disconn_dev",
            "Req_find_myphone",
            "Noti_battery_info",
            "Res_general_fw"
    };
}
