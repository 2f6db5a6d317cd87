/*
 * Holds the string codes that ForumAdapter and ImageAdapter pass to listeners' onError callbacks.
 * Errors reported by the server itself carry their own code instead.
 */
package net.belsalin.tut.toolbox;

public class ErrorCodes {
    static public String GenericNetworkError="generic_network_error";
    static public String JSONParseError="json_parse_error";
    static public String InputError="input_error";
    static public String ImageDownloadError="image_download_error";
    static public String ImageDecodeError="image_decode_error";
    static public String LoginCredentialError="login_invalid";
    static public String ConsecutiveLoginFailure="login_strike";
    static public String LoginStatusError="login_before_enter_home";
    static public String ContentCacheError="invalid_content_cache";
    static public String DatabaseError="database_error";
    static public String EncodingError="encoding_error";
    static public String CaptchaError="err_login_captcha_invalid";
}
