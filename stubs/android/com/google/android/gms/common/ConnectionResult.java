// Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult. The stand-in
// client always connects, so no failure is ever reported with it.
package com.google.android.gms.common;

public class ConnectionResult {
}
