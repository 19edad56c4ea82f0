/*
 * Holds the MANAGE_DOCUMENTS permission name as a string constant.
 */
package hello.talksg;

public final class Manifest {
  public static final class permission {
    public static final String MANAGE_DOCUMENTS="android.permission.MANAGE_DOCUMENTS";
  }
}
