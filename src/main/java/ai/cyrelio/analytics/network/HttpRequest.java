/*
 * Sends HTTP requests through HttpClient, either asynchronously on NetworkExecutor with results
 * delivered to a ResponseCallback, or synchronously with the HttpResponse returned to the caller.
 * RequestBuilder gathers the method, url, form params, JSON body, headers, callback and retry
 * count, and execute or executeSync chooses one of the four retrying send methods. Each of those
 * builds the body or query string with buildBody, contentType and appendQuery. It then settles on
 * success, one retry at the redirect url guarded by the instance-wide retried flag, another
 * attempt at the same url, or failure. The builder creates a new HttpRequest per request, so the
 * retried flag covers only that request's chain of attempts.
 */
package ai.cyrelio.analytics.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/******************************************************************
 * 使用注意（防止第一次读不懂）：
 *
 **链式调用以 RequestBuilder 构造出 数据，传入 setParams setData setHeaders 等一系列函数；
 * 之后根据 execute 、executeSync 调用异步发送或同步发送。
 *
 *****************************************************************/
public class HttpRequest {
  // 是否已按响应返回的地址重试过
  public boolean retried = false;

  /**
   * Sends jsonData as a POST body. params is null, so buildBody uses the JSON and contentType
   * marks it as application/json. The first attempt is queued on NetworkExecutor before the
   * constructor returns.
   */
  public HttpRequest(String url, String jsonData, Map<String, String> headers, int retryCount, ResponseCallback callBack) {
    postAsyncWithRetry(url, null, jsonData, headers, retryCount, callBack);
  }

  /**
   * 异步调用
   * GET_ASYNC 以 GET 发送，POST_ASYNC 以 POST 发送
   * @param callback call back
   */
  public HttpRequest(RequestMethod method, String url, Map<String, String> params, Map<String, String> headers, int retryCount, ResponseCallback callback) {
    // Only GET_ASYNC and POST_ASYNC start a request here; any other method leaves the switch
    // without sending anything.
    switch (method) {
      case GET_ASYNC:
        getAsyncWithRetry(url, params, headers, retryCount, callback);
        break;
      case POST_ASYNC:
        // An empty jsonData makes the body come from params alone; with null params both the body
        // and the content type are null.
        postAsyncWithRetry(url, params, "", headers, retryCount, callback);
        break;
    }
  }

  /**
   * Used by executeSync, which then calls a sync method directly on the new instance.
   */
  public HttpRequest() {
  }

  /**
   * Only 200 and 204 count as success. A status accepted by RetryPolicy is retried once at
   * response.redirectUrl without using up retryCount, because every attempt of this instance
   * shares the retried flag. Otherwise the same url is retried until retry reaches 0. For example,
   * retryCount 3 gives up to three attempts at url plus one at the redirect, and 1 or less gives
   * one. Each attempt is a new task on NetworkExecutor, and callbacks run there.
   */
  public final void postAsyncWithRetry(final String url, final Map<String, String> params, final String jsonData, final Map<String, String> headers,
                                  final int retryCount, final ResponseCallback callBack) {
    final int retry = retryCount - 1;
    NetworkExecutor.execute(new Runnable() {
      @Override
      public void run() {
        //通过 HttpClient 发送
        HttpResponse response = new HttpClient().sendPost(url, buildBody(params, jsonData), contentType(params, jsonData), headers);
        if (response.statusCode != 200 && response.statusCode != 204) {
          if (!retried && RetryPolicy.shouldRetry(response.statusCode)) {
            retried = true;
            postAsyncWithRetry(response.redirectUrl, params, jsonData, headers, retryCount, callBack);
          } else if (retry > 0) {
            postAsyncWithRetry(url, params, jsonData, headers, retry, callBack);
          } else if (callBack != null) {
            callBack.onError(response);
          }
        } else if (callBack != null) {
          callBack.onResult(response);
        }
      }
    });
  }

  /**
   * Blocks the caller and recurses once per attempt, with the same retry rules as
   * postAsyncWithRetry. When the last attempt fails it returns null instead of the error response,
   * so callers must check for null; a 204 is returned just like a 200.
   */
  public final HttpResponse postSyncWithRetry(final String url, final Map<String, String> params, final String jsonData, final Map<String, String> headers,
                                         final int retryCount) {
    final int retry = retryCount - 1;
    //通过 HttpClient 发送
    HttpResponse response = new HttpClient().sendPost(url, buildBody(params, jsonData), contentType(params, jsonData), headers);
    if (response.statusCode != 200 && response.statusCode != 204) {
      if (!retried && RetryPolicy.shouldRetry(response.statusCode)) {
        retried = true;
        return postSyncWithRetry(response.redirectUrl, params, jsonData, headers, retryCount);
      } else if (retry > 0) {
        return postSyncWithRetry(url, params, jsonData, headers, retry);
      } else {
        return null;
      }
    }
    return response;
  }

  /**
   * GET counterpart of postAsyncWithRetry: there is no body, and params are appended to the query
   * string on every attempt, including the attempt at the redirect url.
   */
  public final void getAsyncWithRetry(final String url, final Map<String, String> param, final Map<String, String> headers,
                                 final int retryCount, final ResponseCallback callBack) {
    final int retry = retryCount - 1;
    NetworkExecutor.execute(new Runnable() {
      @Override
      public void run() {
        HttpResponse response = new HttpClient().sendGet(appendQuery(url, param), headers);
        if (response.statusCode != 200 && response.statusCode != 204) {
          if (!retried && RetryPolicy.shouldRetry(response.statusCode)) {
            retried = true;
            getAsyncWithRetry(response.redirectUrl, param, headers, retryCount, callBack);
          } else if (retry > 0) {
            getAsyncWithRetry(url, param, headers, retry, callBack);
          } else if (callBack != null) {
            callBack.onError(response);
          }
        } else if (callBack != null) {
          callBack.onResult(response);
        }
      }
    });
  }

  /**
   * Synchronous GET with the same retry rules as getAsyncWithRetry; returns null after the last
   * failed attempt.
   */
  public final HttpResponse getSyncWithRetry(final String url, final Map<String, String> param, final Map<String, String> headers,
                                        final int retryCount) {
    final int retry = retryCount - 1;
    HttpResponse response = new HttpClient().sendGet(appendQuery(url, param), headers);
    if (response.statusCode != 200 && response.statusCode != 204) {
      if (!retried && RetryPolicy.shouldRetry(response.statusCode)) {
        retried = true;
        return getSyncWithRetry(response.redirectUrl, param, headers, retryCount);
      } else if (retry > 0) {
        return getSyncWithRetry(url, param, headers, retry);
      } else {
        return null;
      }
    }
    return response;
  }

  /**
   * For example, "/e" with {a=1, b=2} gives "/e?a=1&b=2". Keys and values are encoded as in
   * encodeForm, e.g. {q="a b"} gives "/e?q=a+b". A URL that already holds "?" gets "&" instead. A
   * null url or param returns url as it was.
   */
  public final String appendQuery(String url, Map<String, String> param) {
    if (url != null && param != null) {
      if (!url.contains("?")) {
        url += "?";
      } else {
        url += "&";
      }

      for (String key : param.keySet()) {
        url += encodeForm(Collections.singletonMap(key, param.get(key))) + "&";
      }
      // Drops the trailing "&". With an empty map it drops the "?" or "&" added above instead, so
      // "/e" with {} stays "/e".
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  /**
   * Form params win over jsonData: params {a=1} with any jsonData give the body "a=1". An empty
   * params map gives "", and no params with null or empty jsonData gives null.
   */
  public final String buildBody(Map<String, String> params, String jsonData) {
    if (params != null) {
      return encodeForm(params);
    }
    if (!TextUtils.isEmpty(jsonData)) {
      return jsonData;
    }
    return null;
  }

  public final String encodeForm(Map<String, String> params) {
    if (params == null) {
      return null;
    }
    StringBuilder buffer = new StringBuilder();
    boolean start = true;
    try {
      // Pairs are joined in the map's iteration order. Encoding each part keeps separators inside
      // data from splitting pairs, e.g. {k="x&y"} gives "k=x%26y".
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (start) {
          start = false;
        } else {
          buffer.append("&");
        }
        buffer.append(URLEncoder.encode(param.getKey(), "UTF-8"));
        buffer.append("=");
        buffer.append(URLEncoder.encode(param.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      // A failed encoding yields null for the whole form rather than a partial string.
      return null;
    }
    return buffer.toString();
  }

  /**
   * Follows the same precedence as buildBody: a JSON body gets the JSON type, while form bodies
   * and empty bodies get null.
   */
  public final String contentType(Map<String, String> params, String jsonData) {
    if (params != null) {
      return null;
    }

    if (!TextUtils.isEmpty(jsonData)) {
      return "application/json;charset=utf-8";
    }
    return null;
  }

  /**
   * Wraps an exception in an HttpResponse carrying the exception and its message; statusCode is
   * not set here.
   */
  public final HttpResponse errorResponse(Exception e) {
    HttpResponse response = new HttpResponse();
    response.exception = e;
    response.message = e.getMessage();
    return response;
  }

  /**
   * Collects request settings through chained setters, though the public fields can also be set
   * directly. The default retryCount of 1 means a single attempt at url plus at most one retry at
   * a redirect url.
   */
  public static class RequestBuilder {
    public RequestMethod method;
    public String url;
    public Map<String, String> param;
    public String jsonData;
    public Map<String, String> headers;
    public ResponseCallback callBack;
    public int retryCount = 1;

    public RequestBuilder(RequestMethod method, String url) {
      this.method = method;
      this.url = url;
    }

    public RequestBuilder setParams(Map<String, String> params) {
      this.param = params;
      return this;
    }

    public RequestBuilder setData(String jsonData) {
      this.jsonData = jsonData;
      return this;
    }

    public RequestBuilder setHeaders(Map<String, String> headers) {
      this.headers = headers;
      return this;
    }

    public RequestBuilder setCallBack(ResponseCallback callBack) {
      this.callBack = callBack;
      return this;
    }

    public RequestBuilder setRetryCount(int retryCount) {
      this.retryCount = retryCount;
      return this;
    }

    /**
     * POST_ASYNC without params goes through the JSON constructor so that jsonData is sent; every
     * other case uses the method-based constructor, which ignores jsonData.
     */
    public void execute() {
      if (method == RequestMethod.POST_ASYNC && param == null) {
        new HttpRequest(url, jsonData, headers, retryCount, callBack);
      } else {
        new HttpRequest(method, url, param, headers, retryCount, callBack);
      }
    }

    /**
     * Only POST_SYNC and GET_SYNC send a request; other methods get an empty HttpResponse back at
     * once.
     */
    public HttpResponse executeSync() {
      if (method == RequestMethod.POST_SYNC) {
        return new HttpRequest().postSyncWithRetry(url, param, jsonData, headers, retryCount);
      } else if (method == RequestMethod.GET_SYNC) {
        return new HttpRequest().getSyncWithRetry(url, param, headers, retryCount);
      }
      return new HttpResponse();
    }
  }
}
