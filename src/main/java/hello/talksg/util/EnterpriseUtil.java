/*
 * Declares an empty class with no fields or methods.
 */
package hello.talksg.util;

public class EnterpriseUtil {}
