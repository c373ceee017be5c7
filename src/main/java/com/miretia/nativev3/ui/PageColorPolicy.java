/*
 * Maps exact ARGB colors to replacements through two fixed switch tables, one for surface colors
 * and one for ink colors. Each table returns the input unchanged when it is not listed, and a
 * separate test checks a root color for zero.
 */
package com.miretia.nativev3.ui;

public final class PageColorPolicy {
  private PageColorPolicy() {}

  /**
   * True only for the value 0. Any other color, including opaque black 0xff000000, gives false.
   */
  public static boolean darkRoot(int color) {
    return color == 0;
  }

  /**
   * A match needs the full value including alpha: 0xff101010 becomes 0xfff2f2f2, but 0xff101011 or
   * 0x80101010 fall to default and come back as given. Several groups share one result, such as
   * 0xfffff1e8.
   */
  public static int surface(int color) {
    switch (color) {
      case 0xff101010:
      case 0xff111111:
      case 0xff111214:
      case 0xff121212:
      case 0xff121415:
      case 0xff151515:
      case 0xff171717:
        return 0xfff2f2f2;
      case 0xff141516:
      case 0xff181818:
      case 0xff191919:
      case 0xff191b1c:
      case 0xff1a1b1d:
      case 0xff1c1c1c:
      case 0xff1c1e21:
      case 0xff1d1f23:
      case 0xff1f1f1f:
      case 0xff202020:
      case 0xff202223:
        return 0xffffffff;
      case 0xff17352a:
        return 0xffe8f7ef;
      case 0xff1b3045:
        return 0xffeaf3ff;
      case 0xff222222:
      case 0xff222526:
      case 0xff2c2c2c:
      case 0xff323030:
      case 0xff34373d:
      case 0xff383838:
      case 0xff3a3b3e:
        return 0xffdedede;
      case 0xff24211c:
      case 0xff24211e:
      case 0xff25231f:
      case 0xff3a271c:
      case 0xff4b2c17:
        return 0xfffff1e8;
      case 0xff242424:
      case 0xff242527:
      case 0xff24272c:
      case 0xff252525:
      case 0xff252628:
      case 0xff292a30:
      case 0xff2a2a2a:
      case 0xff2a2d33:
        return 0xfff5f6f8;
      case 0xff2d3035:
      case 0xff303136:
        return 0xffe9eaee;
      case 0xff30243f:
        return 0xfff4efff;
      case 0xff3a281d:
      case 0xff49301e:
        return 0xfffff1e8;
      case 0xff3d2024:
        return 0xfffff0f0;
      default:
        return color;
    }
  }

  /**
   * Uses the same exact-match rule as surface. 0xff8fc4ff becomes 0xff246ec9, the 0xff737982 and
   * 0xff888888 groups both give 0xff60646c, and an unlisted value such as 0xff8fc4fe is returned
   * unchanged.
   */
  public static int ink(int color) {
    switch (color) {
      case 0xff737982:
      case 0xffa8abb2:
        return 0xff60646c;
      case 0xff78dca9:
        return 0xff138756;
      case 0xff888888:
      case 0xff909090:
      case 0xffb5b9c1:
      case 0xffb9b9b9:
        return 0xff60646c;
      case 0xff8fc4ff:
        return 0xff246ec9;
      case 0xffd6d6d6:
      case 0xffeeeeee:
      case 0xfff0f1f3:
      case 0xfff5f5f7:
        return 0xff202124;
      case 0xffff8f8f:
        return 0xffc74242;
      default:
        return color;
    }
  }
}
