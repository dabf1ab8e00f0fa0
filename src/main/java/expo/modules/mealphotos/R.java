package expo.modules.mealphotos;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int meal_button_bg = 2131165399;
    public static int meal_hanibi = 2131165400;
    public static int meal_table_friend = 2131165401;
    public static int meal_table_friend_awake = 2131165402;
    public static int meal_widget_bg = 2131165403;
  }

  public static final class id {
    private id() {}

    public static int fast_button = 2131230944;
    public static int fast_caption = 2131230945;
    public static int fast_goal = 2131230946;
    public static int fast_image = 2131230947;
    public static int fast_link = 2131230948;
    public static int fast_root = 2131230949;
    public static int fast_small_image = 2131230950;
    public static int fast_timer = 2131230951;
    public static int meal_button = 2131231060;
    public static int meal_caption = 2131231061;
    public static int meal_image = 2131231062;
    public static int meal_root = 2131231063;
    public static int meal_timer = 2131231064;
    public static int meal_title = 2131231065;
  }

  public static final class layout {
    private layout() {}

    public static int meal_fast = 2131427404;
    public static int meal_timing = 2131427405;
  }

  public static final class xml {
    private xml() {}

    public static int meal_fast_info = 2132017159;
    public static int meal_timing_info = 2132017160;
  }
}
