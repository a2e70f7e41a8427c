package ai.cyrelio.analytics.network;

/**
 * One HTTP exchange as HttpClient saw it. A request that threw has statusCode 0 and the exception.
 */
public class HttpResponse {
  public int statusCode;
  public String message;
  public Exception exception;
  // The Location header, where RetryPolicy accepts the status
  public String redirectUrl;
  // The body, "" when there is none
  public String result = "";
  // The body read as a number, 0 when it is not one
  public long longValue;
  // The server's clock from the Date header, 0 when it has none
  public long serverTime;
}
