package com.amazon.socialplatform;

/**
 * Permission names used by the Manage Social app.
 */
public final class Manifest {
  /**
   * Contains the permissions supported by the Manage Social App.
   */
  public static final class permission {
    /**
     * Permission guarding the share service.
     */
    public static final String SHARE_SERVICE = "com.amazon.socialplatform.SHARE_SERVICE";
    /**
     * Permission name string; it must match exactly wherever this permission is declared or
     * required.
     */
    public static final String LINK_SNDS = "com.amazon.socialplatform.LINK_SNDS";
  }
}
