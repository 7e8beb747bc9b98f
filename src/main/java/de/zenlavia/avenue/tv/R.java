package de.zenlavia.avenue.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int felt = 2130837508;

    public static int gold = 2130837509;

    public static int gold_light = 2130837510;

    public static int icon_bg = 2130837511;

    public static int ink = 2130837512;

    private color() {}
  }

  public static final class drawable {
    public static int banner = 2130968576;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_fg = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;

    private string() {}
  }

  public static final class style {
    public static int Theme_AvenueTv = 2131361800;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131492864;

    private xml() {}
  }
}
