package core;

/**
 * The same debug log as app.resource.LogUtil, under the name the page manager uses.
 */
public class LogUtil extends app.resource.LogUtil {
}
