package com.landeza.hexkeyboardlibrary;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int hexkbd = 0x7f0e0001;
  }

  public static final class drawable {
    private drawable() {}

    public static final int sym_keyboard_allleft = 0x7f040028;
    public static final int sym_keyboard_allright = 0x7f040029;
    public static final int sym_keyboard_delete = 0x7f04002a;
    public static final int sym_keyboard_done = 0x7f04002b;
    public static final int sym_keyboard_left = 0x7f04002c;
    public static final int sym_keyboard_return = 0x7f04002d;
    public static final int sym_keyboard_right = 0x7f04002e;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0b0008;
  }

  public static final class style {
    private style() {}

    public static final int Keyboard = 0x7f0c0013;
  }
}
