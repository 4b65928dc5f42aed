// Stand-in for the PayHere SDK: lk.payhere.androidsdk.PHConfigs.
package lk.payhere.androidsdk;

public class PHConfigs {

    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
