package com.misavo.cyclinglib;

/**
 * Wrapper class for the application's resources.
 */
public final class R {

  private R() {
  }

  /**
   * Drawable resources.
   */
  public static final class drawable {
    public static final int floating_background = 0x7f07005a;

    private drawable() {
    }
  }

  /**
   * ID resources.
   */
  public static final class id {
    public static final int tv_mileage = 0x7f0800ad;

    public static final int tv_mileage_end = 0x7f0800ae;

    public static final int tv_speed = 0x7f0800af;

    public static final int tv_speed_end = 0x7f0800b0;

    public static final int tv_time = 0x7f0800b1;

    private id() {
    }
  }

  /**
   * Layout resources.
   */
  public static final class layout {
    public static final int float_view = 0x7f0b001f;

    private layout() {
    }
  }
}
