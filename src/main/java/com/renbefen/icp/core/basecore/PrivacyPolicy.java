/*
 * Keeps the privacy policy address in a single static, process-wide field.
 */
package com.renbefen.icp.core.basecore;

public class PrivacyPolicy
{
    // The privacy policy's address, as the backend last sent it
    public static String url;
}
