package report;

/**
 * What is known of a session when it is opened on the native component.
 */
public class SessionData {
}
