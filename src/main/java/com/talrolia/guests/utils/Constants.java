/*
 * Collects the server endpoint addresses. Each API_ address is API_BASE joined with a script name,
 * and API_BASE comes from the guests.legacy.url system property when it is set.
 */
package com.talrolia.guests.utils;

public class Constants {

    public static String API_BASE = System.getProperty("guests.legacy.url", "https://service.example/api/v4/");
    /**
     * Each concatenation runs once, when the class initializes. Assigning API_BASE later leaves
     * these derived addresses unchanged, so the property must be set before this class is first
     * used.
     */
    public static String API_ADD_USER = API_BASE + "add_user.php";
    public static String API_VALIDATE_CODE = API_BASE + "validate_code.php";
    public static String API_OPEN_DOR = API_BASE + "access.php";
    public static String API_HANDSHAKE = API_BASE + "handshake.php";
    public static String API_GUESTS = API_BASE + "guests.php";
    public static String API_ADD_GUEST = API_BASE + "addGuest.php";
    public static String API_DELETE_GUEST = API_BASE + "deleteGuest.php";
    public static String API_ACTIVE_GUEST = API_BASE + "activeGuest.php";
    public static String API_DEACTIVE_GUEST = API_BASE + "deactivateGuest.php";
    public static String API_NOTIFICATIONS_LIST = API_BASE + "notification.php";
    public static String API_SECRET = "API_SECRET_PLACEHOLDER";

    public static String OPEN_DOOR_LOCAL = "http://door.example/pi/opendoor.php";
}
