/*
 * Names the verb, and whether the request runs synchronously or asynchronously.
 */
package ai.cyrelio.analytics.network;

public enum RequestMethod {
  GET_ASYNC,
  POST_ASYNC,
  GET_SYNC,
  POST_SYNC
}
