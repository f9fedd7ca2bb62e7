/*
 * Supplies the server base URL from a JVM system property, with a fixed default.
 */
package `in`.fendelix.util.network

object ApiEndPoint {
    val ENDPOINT_SERVER_BASE = System.getProperty("endpoint.server.base", "https://api.example/APIServices/CustomerAndroidServices_Loan.aspx/")
}
